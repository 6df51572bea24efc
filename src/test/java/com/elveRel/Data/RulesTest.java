/*
 * Tests two data-layer rules under Robolectric: Encrypt's string encryption, which passes values
 * through while no key is set, and DataRows filtering. The encryption keys are static, so noKeys
 * clears both after each test, and other tests then run with encryption off.
 */
package com.elveRel.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@After
	public void noKeys() {
		Encrypt.setEncryptKey(null);
		Encrypt.setDecryptKey(null);
	}

	@Test
	public void encryptionIsDeterministicAndPassesThroughWithoutAKey() {
		// With no key set, both directions return the input unchanged.
		assertEquals("O'Neil", Encrypt.encrypt("O'Neil"));
		assertEquals("O'Neil", Encrypt.decrypt("O'Neil"));

		// After initializeCipher, the same text always encrypts to the same result, so equal plain
		// values give equal stored values.
		Encrypt.initializeCipher(RuntimeEnvironment.getApplication());
		String once = Encrypt.encrypt("O'Neil");
		assertNotEquals("O'Neil", once);
		assertEquals(once, Encrypt.encrypt("O'Neil"));
		// The output uses only Base64 characters, so it can be stored as ordinary text.
		assertTrue(once.matches("[A-Za-z0-9+/=]+"));
		assertEquals("O'Neil", Encrypt.decrypt(once));
		// a value stored before encryption was on is read as it is
		assertEquals("bMobile", Encrypt.decrypt("bMobile"));

		// Options.Initialize clears the decrypt side and puts back only the encrypt key
		SecretKeySpec key = Encrypt.getEncryptKey();
		Encrypt.setDecryptKey(null);
		Encrypt.setDecryptCipher(null);
		// decrypt still recovers the text when only the encrypt key is left.
		assertEquals("O'Neil", Encrypt.decrypt(once));

		// Clearing both keys (SystemPreferences' initialize) switches it off
		Encrypt.setEncryptKey(null);
		assertEquals("plain", Encrypt.encrypt("plain"));
		Encrypt.setEncryptKey(key);
	}

	@Test
	public void filtersMatchExactValuesAndAllMustAgree() {
		DataRows rows = new DataRows();
		DataRow a = new DataRow("_id");
		a.putString("OptionsNum", "CompanyName");
		a.putString("Kind", "x");
		DataRow b = new DataRow("_id");
		b.putString("OptionsNum", "companyname");
		rows.add(a);
		rows.add(b);

		// Matching is case-sensitive: only the row with the exact case is found.
		DataRows found = rows.select(new Filter("OptionsNum", Filter.operator.equal, Filter.fieldType.ftString, "CompanyName"));
		assertEquals(1, found.size());
		assertEquals(a, found.item(0));
		assertEquals(1, rows.select(new Filter("Kind", Filter.operator.equal, Filter.fieldType.ftString, null)).size());
		// Several filters must all match. Row b matches the first but has no Kind, and row a has
		// Kind but not the lowercase value, so no row passes.
		assertEquals(0, rows.select(new Filter[] {
				new Filter("OptionsNum", Filter.operator.equal, Filter.fieldType.ftString, "companyname"),
				new Filter("Kind", Filter.operator.equal, Filter.fieldType.ftString, "x") }).size());
		// A null entry in the filter array adds no condition, so every row is selected.
		assertEquals(2, rows.select(new Filter[] { null }).size());

		DBPointer named = new DBPointer(1L, "Widget");
		// With no row attached, FullName is compared against the pointer's name; once row b is
		// attached, the same filter fails.
		assertTrue(new Filter("FullName", Filter.operator.equal, Filter.fieldType.ftString, "Widget").compare(named));
		named.row = b;
		assertFalse(new Filter("FullName", Filter.operator.equal, Filter.fieldType.ftString, "Widget").compare(named));
	}
}
