/*
 * Supplies SharedPreferences to Hilt's application-wide graph, built from the application context
 * so no activity context is captured.
 */
package edu.nornedor.birds.ebird.activities.audioshare.di

import android.content.Context
import android.content.SharedPreferences

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import edu.nornedor.birds.android.commons.util.Utilities

/**
 * With no scope annotation, each injection point calls the provider again.
 */
@Module
@InstallIn(SingletonComponent::class)
object AudioShareModule {

  /**
   * Provides [SharedPreferences] for use by the media share feature.
   */
  @Provides
  fun provideAudioSharePrefs(@ApplicationContext context: Context): SharedPreferences =
    Utilities.getPrefs(context)
}
