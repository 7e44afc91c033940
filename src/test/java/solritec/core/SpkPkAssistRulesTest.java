/*
 * Checks WeaponHelper.protectionPrayerFor on the style that an account's PresetSettings.styleFor
 * gives for a weapon id and name. Melee, ranged (a chinchompa included) and magic weapons map to
 * their Protect prayer. An unknown weapon gives null until a style is put into the account's
 * weaponStyles map.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The protection prayer PK Assist switches to: from the engaged opponent's weapon, a user-assigned style first. */
class SpkPkAssistRulesTest {
    @Test
    void theProtectionPrayerFollowsTheOpponentsWeapon() {
        PresetStore.PresetSettings account = new PresetStore.PresetSettings("Tester");
        assertEquals("Protect from Melee", WeaponHelper.protectionPrayerFor(account.styleFor(4151, "Abyssal whip")));
        assertEquals("Protect from Missiles", WeaponHelper.protectionPrayerFor(account.styleFor(11785, "Armadyl crossbow")));
        assertEquals("Protect from Missiles", WeaponHelper.protectionPrayerFor(account.styleFor(10034, "Red chinchompa")));
        assertEquals("Protect from Magic", WeaponHelper.protectionPrayerFor(account.styleFor(21006, "Kodai wand")));
        assertNull(WeaponHelper.protectionPrayerFor(account.styleFor(30000, "Golden fish")), "an unknown weapon switched a prayer");
        account.weaponStyles.put(30000, WeaponHelper.AttackStyle.MAGIC); // Custom weapon: assigned by the user
        // The same id and name that gave null now give Magic, so styleFor reads weaponStyles for
        // this id.
        assertEquals("Protect from Magic", WeaponHelper.protectionPrayerFor(account.styleFor(30000, "Golden fish")));
    }
}
