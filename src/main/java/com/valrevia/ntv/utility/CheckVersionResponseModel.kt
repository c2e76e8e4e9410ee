/*
 * Holds the version-check answer that Gson fills from JSON, each field bound to its SerializedName
 * key; fields absent from the JSON keep their defaults of zero, empty string or empty list.
 */
package com.valrevia.ntv.utility

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CheckVersionResponseModel : Serializable {
    @SerializedName("force_level")
    var forceLevel = 0

    @SerializedName("status")
    var status = 0

    /**
     * ForceUpdate looks for its appVersion in this list.
     */
    @SerializedName("and_allowed_versions")
    var allowedVersions = listOf<Int>()
    @SerializedName("title")
    var title = ""
    @SerializedName("forceMessage")
    var forceMessage = ""
    @SerializedName("optionalMessage")
    var optionalMessage = ""
    @SerializedName("andURL")
    var link = ""
    @SerializedName("action_button_title")
    var actionButtonTitle = ""
    @SerializedName("cancel_button_title")
    var cancelButtonTitle = ""
}
