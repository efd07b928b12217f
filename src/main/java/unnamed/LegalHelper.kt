/*
 * Loads, shows and tracks acceptance of legal texts: a data protection declaration, an imprint and
 * an items list, each HTML chosen by device language. getHtml prefers a copy in the app's files
 * directory, which updateLegals downloads under the same names, and falls back to raw resources.
 * getDsgvo merges the declaration with the items and app name. That text plus the version name is
 * what acceptance is stored as, so legalAccepted and runIfAccepted ask again whenever any part
 * changes. showAll offers both dialogs in a menu.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Html

import com.zenritro.rofrost.utils.Defaults
import com.zenritro.rofrost.utils.DownloadFileFromURL

import com.zenritro.rofrost.R

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.Locale

class LegalHelper {
    companion object {
        /**
         * Reads line by line and ends each line with \n, so any line ending becomes \n and
         * non-empty input always gains a trailing newline; empty input gives an empty string.
         * Closing the BufferedReader also closes the wrapped stream.
         */
        fun convertStreamToString(inputStreamReader: InputStreamReader): String  {
            val bufferedReader = BufferedReader(inputStreamReader)
            val sb = StringBuilder()
            var line : String? = bufferedReader.readLine()
            while(line != null) {
                sb.append(line)
                sb.append("\n")
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            return sb.toString()
        }

        /**
         * Lookup for prefix "imprint_" on a German device: imprint_de.html in filesDir, then raw
         * resource imprint_de, then raw imprint_en. If the downloaded file exists but can't be
         * read, the fallback text is returned without trying the resources.
         */
        fun getHtml(context: Context, prefix: String) : String {
            val legalIdentifier = prefix + Locale.getDefault().language

            val file = File(context.filesDir, legalIdentifier + ".html")
            if (file.exists()) {
                try {
                    val inputStream = FileInputStream(file)
                    val inputStreamReader = InputStreamReader(inputStream, "UTF8")
                    return convertStreamToString(inputStreamReader)
                } catch (e: Exception) {
                    return "Generic text because of fail"
                }
            }

            // getIdentifier returns 0 when no raw resource has that name.
            var resourceId = context.resources.getIdentifier(legalIdentifier, "raw", context.packageName)

            // fall back to the English resource
            if (resourceId == 0) {
                val legalIdentifier = prefix + "en"
                resourceId = context.resources.getIdentifier(legalIdentifier, "raw", context.packageName)
            }

            // If neither language has a resource, resourceId stays 0 and openRawResource throws,
            // which lands in the catch.
            try {
                val inputStream = context.resources.openRawResource(resourceId)
                val inputStreamReader = InputStreamReader(inputStream, "UTF8")
                return convertStreamToString(inputStreamReader)
            } catch (e: Exception) {
                return "Generic text because of fail"
            }
        }

        fun getDsgvo(context: Context) : String {
            // read html files
            val dsgvoHtml = getHtml(context, "dsgvo_")
            val itemsHtml = getHtml(context, "items_")


            // replace stuff
            val appName = context.getString(R.string.app_name)

            // Replacement is case-sensitive and covers every occurrence. The app name goes in
            // first, so a %appname% inside the items text is left as it is.
            val replacedAppName= dsgvoHtml.replace("%appname%",appName, false)

            val dsgvo = replacedAppName.replace("%items%", itemsHtml, false)

            return dsgvo
        }

        fun showDataProtectionDeclaration(context: Context, forceAccept : Boolean = true, whenDone: (Boolean) -> Unit) {
            val alertDialogBuilder = AlertDialog.Builder(context)

            val dsgvo = getDsgvo(context)

            alertDialogBuilder.setMessage(Html.fromHtml("<meta charset=\"UTF-8\">" + dsgvo))
            // forceAccept gives accept and decline buttons and records acceptance; otherwise a
            // single OK button reports true and stores nothing.
            if (forceAccept) {
                alertDialogBuilder.setPositiveButton(com.zenritro.rofrost.R.string.accept, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        dialogInterface.dismiss()

                        // user accepted dsgvo and version -> so we remember
                        Defaults.setLastAccepted(context, dsgvo + getVersionName(context))
                        whenDone(true)
                    }
                })

                alertDialogBuilder.setNegativeButton(com.zenritro.rofrost.R.string.decline, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        dialogInterface.dismiss()
                        whenDone(false)
                    }
                })
            } else {
                alertDialogBuilder.setPositiveButton(com.zenritro.rofrost.R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        dialogInterface.dismiss()
                        whenDone(true)
                    }
                })
            }
            val alertDialog: AlertDialog = alertDialogBuilder.create()
            // Touching outside doesn't close the dialog; the back key still can, and then whenDone
            // is never called.
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        }

        fun showImprint(context: Context) {
            // read html files
            val imprintHtml = getHtml(context, "imprint_")

            val alertDialogBuilder = AlertDialog.Builder(context)

            alertDialogBuilder.setMessage(Html.fromHtml("<meta charset=\"UTF-8\">" + imprintHtml))
            alertDialogBuilder.setPositiveButton(com.zenritro.rofrost.R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    dialogInterface.dismiss()
                }
            })
            val alertDialog: AlertDialog = alertDialogBuilder.create()
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        }

        /**
         * True only when the stored string equals the current merged declaration plus version
         * name: a version change from 1.2 to 1.3, or any edit to the downloaded texts, makes it
         * false.
         */
        fun legalAccepted(context: Context): Boolean {
            // user has accepted the current dsgvo and version
            val lastAccepted = Defaults.getLastAccepted(context)
            val current = getDsgvo(context) + getVersionName(context)

            return lastAccepted == current
        }

        /**
         * Runs closure at once when already accepted, otherwise only after the user accepts. With
         * forceAccept false, OK runs closure but records nothing, so the dialog appears again on
         * the next call.
         */
        fun runIfAccepted(context: Context, forceAccept : Boolean = true, closure: () -> Unit) {
            if (!legalAccepted(context)) {
                showDataProtectionDeclaration(context, forceAccept) { accepted ->
                    if (accepted) {
                        closure()
                    }
                }
            } else {
                closure()
            }
        }

        /**
         * Returns "n/a" when the package info can't be read; the result becomes part of the stored
         * acceptance string.
         */
        fun getVersionName(context: Context) : String {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return pInfo.versionName;
            } catch (e : Exception){
                return "n/a";
            }
        }

        /**
         * Starts three downloads into filesDir: the declaration and imprint from shared global
         * folders and the items from a folder chosen by appPath, each named by prefix and device
         * language so getHtml finds them.
         */
        fun updateLegals(context: Context, appPath: String) {
            val filePath = "https://files.example/apps/brands/brand/" + appPath + "/dataprotection/"

            val locale = Locale.getDefault().language

            // always get globals from global directory
            leach(context, "https://files.example/apps/brands/brand/globaldataprotection/", "dsgvo_" + locale + ".html", "?sv=2017-11-09&ss=bfqt&srt=sco&sp=rwdlacup&se=2025-11-08T06:43:08Z&st=2018-11-07T22:43:08Z&spr=https&sig=SAS_SIGNATURE_PLACEHOLDER")
            leach(context, "https://files.example/apps/brands/brand/globalimprint/", "imprint_" + locale + ".html", "?sv=2017-11-09&ss=bfqt&srt=sco&sp=rwdlacup&se=2025-11-08T06:43:08Z&st=2018-11-07T22:43:08Z&spr=https&sig=SAS_SIGNATURE_PLACEHOLDER")

            // items come from the app specific path
            leach(context, filePath, "items_" + locale + ".html", "?sv=2017-11-09&ss=bfqt&srt=sco&sp=rwdlacup&se=2025-11-08T06:43:08Z&st=2018-11-07T22:43:08Z&spr=https&sig=SAS_SIGNATURE_PLACEHOLDER")
        }

        private fun leach(context: Context, baseUrl: String, name: String, key: String) {
            // The key is appended as the query string, so name must already be valid in a URL. The
            // target file and a _temp sibling beside it are both handed to DownloadFileFromURL.
            val url = URL(baseUrl + name + key)
            val file = File(context.filesDir, name)
            val tmp = File(context.filesDir, name + "_temp")
            DownloadFileFromURL(url, file, tmp).execute()
        }

        fun showAll(context: Context) {
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setTitle(context.getString(R.string.app_name) + " " + getVersionName(context))

            val legalOptions = arrayOf<CharSequence>(
                context.getString(com.zenritro.rofrost.R.string.data_protection_declaration),
                context.getString(com.zenritro.rofrost.R.string.imprint)
            )

            // Choosing an item closes this list: index 0 opens the declaration with only an OK
            // button and an empty callback, and index 1 opens the imprint.
            alertDialogBuilder.setItems(legalOptions, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    if (i == 0) {
                        showDataProtectionDeclaration(context, false) { _ -> }
                    }

                    if (i == 1) {
                        showImprint(context)
                    }
                }
            })

            val dialog = alertDialogBuilder.create()
            dialog.show()
        }
    }
}
