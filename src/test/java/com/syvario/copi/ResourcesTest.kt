package com.syvario.copi

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun givenIdsResolveInTheResourceTable() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("com.syvario.copi:string/sign_in_title", app.resources.getResourceName(R.string.sign_in_title))
        assertEquals("Sign in to Kettlewick", app.getString(R.string.sign_in_title))
    }
}
