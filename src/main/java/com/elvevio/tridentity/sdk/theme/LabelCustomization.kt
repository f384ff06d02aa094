/*
 * Groups nullable heading and subheading customizations, each defaulting to a freshly built
 * instance.
 */
package com.elvevio.tridentity.sdk.theme

data class LabelCustomization(
    var headingCustomization: HeadingContentCustomization? = HeadingContentCustomization(),
    var subHeadingCustomization: SubHeadingCustomization? = SubHeadingCustomization()
)
