package com.melvarex

import android.content.RestrictionsManager
import android.os.Bundle
import com.melvarex.PolicyCore.Policy
import com.melvarex.PolicyCore.Verdict
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PolicyManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    init {
        shadowOf(ctx.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(Bundle())
    }

    @Test fun startsFromSeedThenFromCache() {
        assertEquals(Verdict(true, "not-blocked"), PolicyManager(ctx).check("https://example.com/"))
        File(ctx.filesDir, "policy-cache.json").writeText(Policy(4, null, "allowlist", listOf("example.com"), emptyList()).toJson())
        val cached = PolicyManager(ctx)
        assertEquals(4, cached.getPolicy()!!.revision)
        assertEquals(Verdict(false, "not-in-allowlist"), cached.check("https://other.org/"))
    }
}
