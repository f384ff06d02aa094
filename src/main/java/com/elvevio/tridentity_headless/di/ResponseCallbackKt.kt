package com.elvevio.tridentity_headless.di
