/*
 * Inflates each listed layout through its generated view-binding class, found by reflection, under
 * the app theme. The test fails if any class is missing, inflation throws, or a binding has no
 * root view.
 */
package com.renbebex.assistant

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    /** Each layout holds the views its binding class looks up, with their classes and root class. */
    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        // Wrapping the application with the app theme gives the layouts' theme attributes
        // something to resolve against.
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_RenbeBex))
        val names = listOf(
            "ActivityMain", "ActivitySchedules", "ActivitySettings", "ActivityTaskEdit", "ActivityTemplate",
            "ActivityTemplateCrop", "DialogAddNode", "DialogNodeParams", "DialogScheduleEdit", "FloatPanel",
            "ItemNode", "ItemSchedule", "ItemTask", "ItemTemplate", "ItemTemplateSpinner", "LayoutCropOverlay",
        )
        for (n in names) {
            // Each name plus "Binding" must name a generated class; a missing one throws
            // ClassNotFoundException and fails the test.
            val cls = Class.forName("com.renbebex.assistant.databinding.${n}Binding")
            // The static inflate(LayoutInflater) is invoked with a null receiver; an inflation
            // error arrives wrapped in InvocationTargetException.
            val binding = cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as ViewBinding
            assertNotNull(n, binding.root)
        }
    }
}
