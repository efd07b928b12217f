package com.zenritro.rofrost.utils

import com.zenritro.rofrost.models.RofrostJob
import org.joda.time.DateTime

/**
 * The saved jobs of one day, as Defaults.getAllItemsGrouped builds them.
 */
class ProtocolGroup {
    var dateTime = DateTime()
    val children = mutableListOf<RofrostJob>()
}
