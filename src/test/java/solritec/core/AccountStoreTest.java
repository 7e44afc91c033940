/*
 * Checks that AccountStore writes character entries that a fresh store on the same key file reads
 * back, while a store on a different key file fails to load them. On its next save, that other
 * store moves the unreadable file aside to a ".bak" copy and then writes its own. It also checks
 * the rules ProfileEntry enforces when an entry is built.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** character-saves.dat: what is saved reads back; a file saved under another user's key is kept aside. */
class AccountStoreTest {
    /**
     * TempDir gives each test an empty folder, so the data file and both key files start absent.
     */
    @TempDir
    Path folder;

    @Test
    void savedCharactersReadBackWithTheirPasswordAndPin() throws Exception {
        Path file = folder.resolve("character-saves.dat");
        AccountStore store = new AccountStore(file, folder.resolve("a.key"));
        // Before any save the data file does not exist, and load returns an empty list rather than
        // throwing.
        assertEquals(List.of(), store.load());
        store.save(List.of(new AccountStore.ProfileEntry(" Main One ", "pw1".toCharArray(), "12345".toCharArray()),
                new AccountStore.ProfileEntry("Alt", "pw2".toCharArray(), new char[0])));

        List<AccountStore.ProfileEntry> loaded = new AccountStore(file, folder.resolve("a.key")).load();
        assertEquals(2, loaded.size());
        // The name is trimmed on the way through: " Main One " comes back as "Main One", in the
        // order saved.
        assertEquals("Main One", loaded.get(0).name);
        assertArrayEquals("pw1".toCharArray(), loaded.get(0).password);
        assertArrayEquals("12345".toCharArray(), loaded.get(0).pin);
        assertEquals("Alt", loaded.get(1).name);
        // An empty pin survives the round trip as an empty array.
        assertArrayEquals(new char[0], loaded.get(1).pin);

        AccountStore other = new AccountStore(file, folder.resolve("b.key"));
        // A store on another key file cannot read this data, and any exception type is accepted
        // here.
        assertThrows(Exception.class, other::load);
        // The bytes are taken before the save so the ".bak" copy can be compared with them byte
        // for byte.
        byte[] unreadable = Files.readAllBytes(file);
        // A null pin is accepted when building an entry.
        other.save(List.of(new AccountStore.ProfileEntry("New", "pw".toCharArray(), null)));
        assertArrayEquals(unreadable, Files.readAllBytes(folder.resolve("character-saves.dat.bak")));
        // After moving the old file aside, the second store reads back its own save.
        assertEquals("New", other.load().get(0).name);
    }

    @Test
    void aCharacterNeedsANameAPasswordAndAFiveDigitPinOrNone() {
        // Only the blank-name message is pinned down; the other failures are checked by type
        // alone.
        assertEquals("Enter the character name to save.", assertThrows(IllegalArgumentException.class,
                () -> new AccountStore.ProfileEntry(" ", "pw".toCharArray(), null)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> new AccountStore.ProfileEntry("A", new char[0], null));
        // Four digits are rejected while "01234" passes, so the pin is checked by its length, and
        // the leading zero is kept.
        assertThrows(IllegalArgumentException.class, () -> new AccountStore.ProfileEntry("A", "pw".toCharArray(), "1234".toCharArray()));
        assertTrue(new AccountStore.ProfileEntry("A", "pw".toCharArray(), "01234".toCharArray()).pin.length == 5);
    }
}
