/*
 * Holds versioned consent text for Gson: a title, subtitle, content and a list of body strings.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class ConsentData(
    @SerializedName("consentVersion")
    var consentVersion: String,

    @SerializedName("title")
    var title: String,

    @SerializedName("subTitle")
    var subTitle: String,

    @SerializedName("content")
    var content: String,

    @SerializedName("body")
    var body: List<String>
)
