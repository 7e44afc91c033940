package solritec.core;

final class BarrowsChestLooter2 {
    private BarrowsChestLooter2() {}

    interface BrotherEncounter {
        boolean defeated() throws Exception;
        boolean present() throws Exception;
        void summon() throws Exception;
        void fight() throws Exception;
        void loot() throws Exception;
    }

    /**
     * Defeat is rechecked after every step. The chest is looted only once death is confirmed;
     * otherwise it throws without looting.
     */
    static void lootChest(BrotherEncounter encounter) throws Exception {
        if (!encounter.defeated()) {
            if (!encounter.present()) encounter.summon();
            if (!encounter.defeated()) encounter.fight();
        }
        if (!encounter.defeated()) {
            throw new ThievingAgent.RunStopException("The last Barrows brother's death was not confirmed. The chest will not be looted.");
        }
        encounter.loot();
    }
}
