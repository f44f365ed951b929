/*
 * Tests schema updates against a database whose recorded version is 1, using a version-2 script
 * placed in the update directory. After each test, the script and its table are removed and the
 * version is set back to 1, so each test starts from the same state.
 */
package com.belnovia.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;

public class SchemaManagerTest
{
	private final File next = new File(SchemaManager.SCHEMA_UPDATE_DIR, "2.wsm");

	@BeforeAll
	public static void install() throws Exception
	{
		TestEnv.database();
	}

	@AfterEach
	public void removeScript() throws Exception
	{
		next.delete();
		TestEnv.execute("DROP TABLE IF EXISTS schema_test");
		TestEnv.execute("UPDATE db_version SET version=1");
	}

	private static int version() throws Exception
	{
		return Integer.parseInt(TestEnv.query("SELECT version FROM db_version"));
	}

	@Test
	public void installedSchemaIsCurrentAndANewScriptIsApplied() throws Exception
	{
		SchemaManager sm = new SchemaManager();
		assertTrue(sm.update().isEmpty());
		assertEquals(1, version());

		// The script mixes full-line and trailing SQL comments with statements split over several
		// lines, and the update must run all of them.
		Files.writeString(next.toPath(), "-- a later release\nCREATE TABLE schema_test -- made by the test\n(id integer);\n"
				+ "INSERT INTO schema_test\nVALUES (2);\n");
		assertTrue(new SchemaManager().update().get(0).isSuccess());
		assertEquals(2, version());
		assertTrue(new SchemaManager().isSchemaUpToDate());
	}

	@Test
	public void failingScriptLeavesTheVersion() throws Exception
	{
		Files.writeString(next.toPath(), "CREATE TABLE schema_test (id integer);\nINSERT INTO no_such_table VALUES (1);\n");
		// The second statement fails, so update throws and the version stays 1. applyUpdate
		// reports the same failure through its result instead of throwing.
		assertThrows(SchemaManagerException.class, () -> new SchemaManager().update());
		assertEquals(1, version());
		try (Connection con = PooledConnectionManager.getDefaultConnection()) {
			assertFalse(new SchemaManager().applyUpdate(2, con).isSuccess());
		}
	}
}
