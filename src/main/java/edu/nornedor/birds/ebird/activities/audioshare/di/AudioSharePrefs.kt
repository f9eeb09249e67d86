/*
 * Declares a dependency-injection qualifier kept in class files but not visible to reflection.
 */
package edu.nornedor.birds.ebird.activities.audioshare.di

import javax.inject.Qualifier

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier @Retention(AnnotationRetention.BINARY) annotation class AudioSharePrefs
