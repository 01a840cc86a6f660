/*
 * Checks that PropertiesUtil picks its environment from the first letter of the environment
 * property, in any case. It also checks that URLs are built from the property's value at each
 * call, not once.
 */
package com.mobile.wmail

import com.mobile.wmail.util.Environment
import com.mobile.wmail.util.PropertiesUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class PropertiesUtilTest {
    @Test
    fun environmentIsChosenByFirstLetterInAnyCase() {
        val util = PropertiesUtil(RuntimeEnvironment.getApplication())
        assertEquals("http://localhost:8080/test/login", util.loginUrl)
        // Reaches the private Properties field ps by reflection, so the environment can be changed
        // without another properties file.
        val ps = PropertiesUtil::class.java.getDeclaredField("ps").apply { isAccessible = true }.get(util) as Properties
        // A value starting with t or d, in any case, gives TEST or DEVELOP; p and any other
        // letter, as in staging, give PRODUCE.
        val cases = mapOf("Test" to Environment.TEST, "DEV" to Environment.DEVELOP, "p" to Environment.PRODUCE,
            "staging" to Environment.PRODUCE)
        for ((value, environment) in cases) {
            ps.setProperty("environment", value)
            assertEquals(environment, util.getCurrentEnvironment())
            assertEquals(environment == Environment.PRODUCE, util.isProduce())
        }
        ps.setProperty("environment", "develop")
        assertEquals("http://localhost:8080/develop/mail", util.mailUrl)
        ps.setProperty("environment", "x")
        assertEquals("http://localhost:8080/notify", util.notifyUrl)
    }
}
