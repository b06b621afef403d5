/*
 * Checks LicenseManager against options whose signature does not verify: activate must return and
 * store ERROR_LICENSE_BAD_SIGNATURE, grant no device types or features, and deactivate must bring
 * the state back to INACTIVE. tearDown deactivates after every test, so the singleton's state
 * cannot carry over into the next one.
 */
package com.dalsatra.universalsdk

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = LicenseManager.deactivate()

    @Test
    fun activateWithUnverifiedOptionsIsBadSignatureAndDeactivateIsInactive() {
        val state = LicenseManager.activate(context, "u=made-up&d=6&f=1", "MEUCIQDmadeupsignature==")
        assertEquals(LicenseManagerState.ERROR_LICENSE_BAD_SIGNATURE, state)
        assertEquals(state, LicenseManager.state)
        assertTrue(LicenseManager.allowedDeviceTypes.isEmpty())
        assertTrue(LicenseManager.features.isEmpty())
        assertTrue(!LicenseManager.isDeviceTypeSupported(DeviceType.QC))

        LicenseManager.deactivate()
        assertEquals(LicenseManagerState.INACTIVE, LicenseManager.state)
    }

    @Test
    fun malformedBase64SignatureIsBadSignatureWithoutThrowing() {
        // A signature that is not valid Base64 must also end as a bad signature, with no exception
        // escaping activate.
        assertEquals(LicenseManagerState.ERROR_LICENSE_BAD_SIGNATURE, LicenseManager.activate(context, "u=x", "%%% not base64 %%%"))
        assertTrue(LicenseManager.features.isEmpty())
    }
}
