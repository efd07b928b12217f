/*
 * Stores and loads jobs, an accepted string and images as files in the app's private files
 * directory. Jobs and the accepted string are stored as Gson JSON, and bitmaps as JPEG. The
 * last-job and accepted-string readers catch every failure and return a new RofrostJob or an empty
 * string. The named-job reader lets exceptions reach the caller. Any file whose name ends in
 * ".job" counts as a saved job: the list loader reads all of them and skips unreadable ones, and
 * the grouping method sorts and buckets them by start date.
 */
package com.zenritro.rofrost.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.google.gson.Gson
import com.zenritro.rofrost.models.RofrostJob
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader

class Defaults {


    companion object {
        private val TAG = Defaults::class.java.simpleName;

        /**
         * A missing lastjob.default is caught as FileNotFoundException, and any other failure,
         * such as malformed JSON, goes to the generic handler; both paths return a new default
         * RofrostJob.
         */
        fun getLastJob(context: Context): RofrostJob {
            try {
                val file = File(context.filesDir, jobFile)
                if (!file.exists()) {
                }
                val reader = FileReader(file)
                // use closes the reader after parsing, even when parsing throws.
                return reader.use { Gson().fromJson(reader, RofrostJob::class.java) }
            }
            catch (e: FileNotFoundException) {
                Log.e(TAG, "Creating new file")
                return RofrostJob()
            }
            catch (e: Exception) {
                Log.e(TAG, "Exception opening",e)
                return RofrostJob()
            }
        }

        fun getLastAccepted(context: Context): String {
            try {
                // The stored value is a JSON string literal, so it is parsed back as String; a
                // missing file or bad content yields "".
                return FileReader(File(context.filesDir, acceptedFile)).use { Gson().fromJson(it, String::class.java) }
            }
            catch (e: Exception) {
                return ""
            }
        }
        fun setLastAccepted(context: Context, accepted: String) {
            try {
                val file = File(context.filesDir, acceptedFile)
                // Encoding as JSON keeps quotes and escapes intact for getLastAccepted; writeText
                // replaces the whole previous content.
                file.writeText(Gson().toJson(accepted))
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }

        /**
         * Unlike the one-argument overload there is no catch here, so a missing "$name.job" throws
         * FileNotFoundException to the caller; a name of "shift" reads "shift.job".
         */
        fun getLastJob(context: Context, name: String): RofrostJob {
                val file = File(context.filesDir, "$name.job")
                if (!file.exists()) {
                }
                val reader = FileReader(file)
                val job = reader.use { Gson().fromJson(reader, RofrostJob::class.java) }
                return job;
        }

        fun countJobs(context: Context): Int {
            // Matches by suffix only, so lastjob.default is not counted; the !! makes a null
            // listFiles result throw.
            return context.filesDir.listFiles()!!.filter {it.name.endsWith(".job")}.size
        }

        /**
         * Each .job file is parsed on its own; one that fails to open or parse is logged and
         * skipped, so the list can be shorter than countJobs.
         */
        fun getAllJobs(context: Context): MutableList<RofrostJob> {
            val result = mutableListOf<RofrostJob>();
            context.filesDir.listFiles()!!.filter {it.name.endsWith(".job")}.forEach {
                try {
                        if (!it.exists()) {
                        }
                        val reader = FileReader(it)
                        val job = reader.use { Gson().fromJson(reader, RofrostJob::class.java) }
                        result.add(job);

                    }
                    catch (e: Exception) {
                        Log.e(TAG, "Exception opening",e)
                    }

                }
                return result;
        }

        fun saveLastJob(context: Context, job: RofrostJob) {
            try {
                val file = File(context.filesDir, jobFile)
                file.writeText(Gson().toJson(job))
            }
            catch (e: Exception) {
                Log.e(TAG,"Exception writing lastjob.default",e)
                throw RuntimeException(e);
            }
        }
        /**
         * Writes the same "$name.job" path that getLastJob(context, name) reads and that
         * getAllJobs and countJobs pick up.
         */
        fun saveJob(context: Context, job: RofrostJob, name: String) {
            try {
                val file = File(context.filesDir, "$name.job")
                file.writeText(Gson().toJson(job))
            }
            catch (e: Exception) {
                Log.e(TAG,"Exception writing job$name",e)
                throw RuntimeException(e);
            }
        }

        /**
         * The name is used exactly as given, with no extension added; failures are only printed,
         * so the caller cannot tell whether the image was written.
         */
        fun saveImage(context: Context, bm: Bitmap, name: String) {
            try {
                val file =
                    File(context.filesDir, name)

                val ostream = FileOutputStream(file)
                ostream.use {
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, ostream)
                    ostream.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Groups are built only from neighbours after sorting by freezingCompletedDate, but are
         * keyed on startTime; jobs started on 3 May, 2 May and 3 May in that completion order give
         * three groups.
         */
        fun getAllItemsGrouped(context: Context): List<ProtocolGroup> {
            var result = mutableListOf<ProtocolGroup>();
            // -1 never equals a real day, month or year, so the first item always opens a group.
            var currentDay = -1;
            var currentMonth =-1;
            var currentYear = -1;
            var currentGroup: ProtocolGroup? = null;
            var all = getAllJobs(context);
            if (all.size > 1) {
                all.sortByDescending { it.freezingCompletedDate } // newest date on top
            }
            for (item in all) {
                if (item.startTime.dayOfMonth != currentDay || item.startTime.monthOfYear != currentMonth || item.startTime.year != currentYear) { // if day or month or year is different start new group
                    if (currentGroup != null) {
                        result.add(currentGroup);
                    }
                    currentGroup = ProtocolGroup();
                    currentGroup.dateTime=item.startTime;
                    currentDay = item.startTime.dayOfMonth; // day of month
                    currentMonth = item.startTime.monthOfYear //1-based index;
                    currentYear = item.startTime.year;
                }
                // Safe to assert: the first iteration always creates a group, and later ones reuse
                // it.
                currentGroup!!.children.add(item); // add item to current Group

            }
            // With no jobs the loop never runs and an empty list is returned.
            if (currentGroup != null) {
                result.add(currentGroup); // add last group
            }

            return result;
        }

        fun deleteFile(context: Context, s: String) {
            // s is a name relative to filesDir; a missing file is ignored, and the result of
            // delete is not checked.
            val file = File(context.filesDir, s)

            if (file.exists()) {
                file.delete();
            }
        }

        /**
         * inSampleSize 8 decodes at one eighth of the width and height, so 4000x3000 becomes
         * 500x375; returns null for a missing file.
         */
        fun getImageSmall(context: Context, image1: String): Bitmap? {
            val file = File(context.filesDir, image1)
            if (file.exists()) {
                val options = BitmapFactory.Options().apply {
                    // load a downscaled bitmap
                    inSampleSize = 8;
                }
                return BitmapFactory.decodeFile(file.absolutePath,options);
            }
            return null;
        }

        /**
         * File names in filesDir for the single last job and the accepted value, kept apart from
         * the ".job" files.
         */
        private var jobFile = "lastjob.default";
        private var acceptedFile = "accepted_checksum.default";
    }
}
