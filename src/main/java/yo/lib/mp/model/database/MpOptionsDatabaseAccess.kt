/*
 * Exposes one shared options database, opened as "options.db" on first access and reused
 * afterwards.
 */
package yo.lib.mp.model.database

import options.OptionsDatabase

object MpOptionsDatabaseAccess {
    val db: OptionsDatabase by lazy {
        OptionsDatabase(driver = SqlDelightDriverFactory().createDriver(schema = OptionsDatabase.Schema, dbName = "options.db"))
    }
}
