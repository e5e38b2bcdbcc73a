package com.android.build.gradle;

/**
 * Stand-in for the Android Gradle plugin's `android` extension of a library project. The crash
 * plugin only tells it apart from AppExtension.
 */
public class LibraryExtension {
}
