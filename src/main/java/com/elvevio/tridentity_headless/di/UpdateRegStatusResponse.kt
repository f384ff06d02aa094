/*
 * Marker callback interface that adds no members to BaseCallback.
 */
package com.elvevio.tridentity_headless.di

interface UpdateRegStatusResponse: BaseCallback {
}
