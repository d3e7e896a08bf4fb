/*
 * Writes three general options through GeneralOptions, then opens options.db a second time with
 * its own driver and reads the stored values back as strings. After the domain is set to null, no
 * value can be read for it.
 */
package yo.lib.mp.model.database

import options.OptionsDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.lib.mp.model.options.GeneralOptions

/** Its own sandbox (the extra instrumented package), so the database opens here, in this test's data dir. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["options"])
class MpOptionsDatabaseAccessTest {
    @Test
    fun generalOptionsReadBackAfterReopen() {
        // db is created once, and the same instance is returned on every access.
        assertSame(MpOptionsDatabaseAccess.db, MpOptionsDatabaseAccess.db)
        GeneralOptions.setUserRootDomain("regional.example")
        GeneralOptions.setRateClickedGmt(1234L)
        GeneralOptions.setTutorialInspectorComplete(true)
        // After the writes the file exists in the application's database path.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("options.db").exists())

        val db = OptionsDatabase(SqlDelightDriverFactory().createDriver(OptionsDatabase.Schema, "options.db"))
        assertEquals("regional.example", db.selectValue(GeneralOptions.USER_ROOT_DOMAIN).executeAsOne())
        // Numbers and booleans are stored in their string forms: 1234 as "1234" and true as
        // "true".
        assertEquals("1234", db.selectValue(GeneralOptions.RATE_CLICKED_GMT).executeAsOne())
        assertEquals("true", db.selectValue(GeneralOptions.TUTORIAL_INSPECTOR_COMPLETE).executeAsOne())
        GeneralOptions.setUserRootDomain(null)
        assertNull(db.selectValue(GeneralOptions.USER_ROOT_DOMAIN).executeAsOneOrNull())
    }
}
