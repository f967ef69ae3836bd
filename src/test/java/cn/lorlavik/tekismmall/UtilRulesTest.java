/*
 * Pins down the accepted and rejected inputs of ValidatorUtils and VersionUtils, null included, so
 * a change that loosens or tightens a rule fails here.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.lorlavik.tekismmall.util.ValidatorUtils;
import cn.lorlavik.tekismmall.util.VersionUtils;

public class UtilRulesTest {

    @Test
    public void mobileIsAnElevenDigitNumberFrom13To19() {
        assertTrue(ValidatorUtils.isMobile("13800000001"));
        assertTrue(ValidatorUtils.isMobile("19912345678"));
        // The second digit must be 3 to 9, so a number starting with 12 is rejected.
        assertFalse(ValidatorUtils.isMobile("12800000001"));
        assertFalse(ValidatorUtils.isMobile("1380000000"));
        assertFalse(ValidatorUtils.isMobile("138000000012"));
        // Spaces around a mobile number are not trimmed.
        assertFalse(ValidatorUtils.isMobile(" 13800000001"));
        assertFalse(ValidatorUtils.isMobile("1380000000a"));
        assertFalse(ValidatorUtils.isMobile(null));
    }

    @Test
    public void telephoneIsAnAreaCodeAndSevenOrEightDigits() {
        assertTrue(ValidatorUtils.isTelephone("0571-88880000"));
        assertTrue(ValidatorUtils.isTelephone("01088880000"));
        // Seven local digits pass as well as eight, and the hyphen after the area code is
        // optional.
        assertTrue(ValidatorUtils.isTelephone("0755-8888000"));
        assertFalse(ValidatorUtils.isTelephone("5710-88880000"));
        assertFalse(ValidatorUtils.isTelephone("0571-888800"));
        assertFalse(ValidatorUtils.isTelephone("13800000001"));
        assertFalse(ValidatorUtils.isTelephone(null));
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers, so 10 ranks above 9, which a string comparison would not do.
        assertTrue(VersionUtils.compare("1.10", "1.9") > 0);
        assertTrue(VersionUtils.compare("1.0.5", "1.0.6") < 0);
        assertTrue(VersionUtils.compare("1.0.1", "1.0") > 0);
        // Missing trailing parts count as zero, which is also why 1.0.1 ranks above 1.0.
        assertEquals(0, VersionUtils.compare("1.0", "1"));
        // A leading v and trailing spaces are ignored, unlike in the mobile check.
        assertEquals(0, VersionUtils.compare("v2.1", "2.1 "));
        assertTrue(VersionUtils.compare(null, "1.0") < 0);
        assertTrue(VersionUtils.compare("1.0", null) > 0);
    }
}
