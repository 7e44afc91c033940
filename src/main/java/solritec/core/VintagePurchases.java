package solritec.core;

import static solritec.core.VintagePurchases.PurchaseState.*;

import java.util.regex.Pattern;

final class VintagePurchases {
    enum PurchaseState {
        BANK,
        SHOP,
        REQUESTED,
        SUBMITTED,
        DONE
    }

    static final class PurchaseSnapshot {
        final long points;
        final long helms;
        final int freeSlots;
        final int stock;
        final int helmSlot;

        PurchaseSnapshot(long points, long helms, int freeSlots, int stock, int helmSlot) {
            this.points = points;
            this.helms = helms;
            this.freeSlots = freeSlots;
            this.stock = stock;
            this.helmSlot = helmSlot;
        }
    }

    static final class PurchaseTracker {
        private PurchaseState state = BANK;
        private boolean finalBatch;
        private int quantity;
        private int banks;
        private int batches;
        private long beforePoints;
        private long beforeHelms;
        private long requestTime;
        private long helmsBought;
        private long lastPoints = -1L;

        synchronized void reset() {
            state = BANK;
            finalBatch = false;
            batches = 0;
            banks = 0;
            quantity = 0;
            helmsBought = 0L;
            requestTime = 0L;
            beforeHelms = 0L;
            beforePoints = 0L;
            lastPoints = -1L;
        }

        synchronized PurchaseState getState() {
            return state;
        }

        synchronized int getQuantity() {
            return quantity;
        }

        synchronized long getRequestTime() {
            return requestTime;
        }

        synchronized boolean complete() {
            return state == DONE;
        }

        synchronized void recordBankReceipt() {
            if (state != BANK) throw new IllegalStateException("Unexpected Vintage bank receipt");
            banks++;
            state = finalBatch ? DONE : SHOP;
        }

        synchronized void noteShopPoints(PurchaseSnapshot snapshot) {
            lastPoints = snapshot.points;
            if (state == SHOP && lastPoints >= 0L && lastPoints < POINTS_PER_HELM) {
                finalBatch = true;
                state = DONE;
            }
        }

        synchronized void requestPurchase(PurchaseSnapshot snapshot, int quantity, long requestTime) {
            if (state != SHOP || quantity < 1 || quantity > maxPurchase(snapshot)) {
                throw new IllegalStateException("Invalid Vintage purchase request");
            }
            beforePoints = snapshot.points;
            beforeHelms = snapshot.helms;
            this.quantity = quantity;
            this.requestTime = requestTime;
            state = REQUESTED;
        }

        synchronized void markAmountSubmitted() {
            if (state != REQUESTED) throw new IllegalStateException("Vintage amount was already submitted");
            state = SUBMITTED;
        }

        synchronized void cancelRequest() {
            if (state == REQUESTED) {
                state = SHOP;
                quantity = 0;
            }
        }

        synchronized boolean confirmPurchase(PurchaseSnapshot snapshot) {
            if (state != REQUESTED && state != SUBMITTED) return false;
            if (snapshot.points < 0L || snapshot.helms < beforeHelms) return false;
            // a batch only counts when the gained helms match the points deducted for them
            long gained = snapshot.helms - beforeHelms;
            long spent = beforePoints - snapshot.points;
            if (gained < 1L || gained > quantity || spent != gained * POINTS_PER_HELM) return false;
            helmsBought += gained;
            batches++;
            lastPoints = snapshot.points;
            finalBatch = lastPoints < POINTS_PER_HELM;
            state = BANK;
            return true;
        }

        synchronized String progress() {
            return "Vintage helms: " + helmsBought
                + " / Batches " + batches
                + " / Banks " + banks
                + " / Points " + (lastPoints < 0L ? "--" : lastPoints)
                + (complete() ? " / Complete" : " / " + state.toString().toLowerCase(java.util.Locale.ROOT));
        }

        synchronized long getHelmsBought() {
            return helmsBought;
        }
    }

    interface PurchaseDriver {
        boolean active();
        long time();
        void checkpoint() throws Exception;
        void bank() throws Exception;
        void openShop() throws Exception;
        PurchaseSnapshot snapshot() throws Exception;
        boolean buyX(PurchaseSnapshot snapshot, int quantity, ThievingAgent.Action afterBuyX) throws Exception;
        boolean amountPrompt(int quantity) throws Exception;
        void amount(int quantity, ThievingAgent.Action afterDigits) throws Exception;
        void pause() throws Exception;
    }

    static final int MASTER_ITEM_ID = 7484;
    static final int HELM_ITEM_ID = 12931;
    static final int SHOP_GROUP = 36000;
    static final int SHOP_GRID_WIDGET = 36025;
    static final int SCROLL_WIDGET = 36026;
    static final int STOCK_TAB_WIDGET = 36804;
    static final int STOCK_TAB_TEXT_WIDGET = 36809;
    static final int TITLE_WIDGET = 36001;
    static final int BALANCE_WIDGET = 36019;
    static final int PRICE_WIDGET_BASE = 36027;
    static final int POINTS_PER_HELM = 5;

    private VintagePurchases() {
    }

    static boolean isMasterItem(int itemId, String name) {
        return itemId == MASTER_ITEM_ID
            && SlayerTasks.normalize(name).equals("vintage master");
    }

    static boolean isHelmItem(int itemId, String name) {
        return itemId == HELM_ITEM_ID
            && SlayerTasks.normalize(name).equals("serpentine helm");
    }

    static boolean isPointStoreTitle(String title) {
        return SlayerTasks.normalize(title).contains("vintage point store");
    }

    static boolean isMainStockSelected(String tab, Object selected, Object current, Object previous) {
        return SlayerTasks.normalize(tab).equals("main stock")
            && current != null
            && current != previous
            && selected == current;
    }

    static boolean isFivePointPrice(String price) {
        return SlayerTasks.normalize(price).equals(Integer.toString(POINTS_PER_HELM));
    }

    static int slotCapacity(int freeSlots) {
        return freeSlots > 0 ? 28 : 0;
    }

    static long parsePointBalance(java.util.Collection<String> lines) {
        Pattern p = Pattern.compile(
            "you have\\s*:\\s*x?\\s*((?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]+))\\s+vintage points?\\b");
        Long value = null;
        for (String line : lines) {
            java.util.regex.Matcher m = p.matcher(SlayerTasks.normalize(line));
            if (!m.find()) continue;
            long parsed;
            try {
                parsed = Long.parseLong(m.group(1).replace(",", ""));
            } catch (NumberFormatException e) {
                return -1L;
            }
            if (value != null && value != parsed) return -1L;
            value = parsed;
        }
        return value == null ? -1L : value;
    }

    static int maxPurchase(PurchaseSnapshot snapshot) {
        if (snapshot.points < 0L || snapshot.freeSlots < 0 || snapshot.stock < 0) return 0;
        return (int) Math.min(28L, Math.min(snapshot.points / POINTS_PER_HELM,
            Math.min(snapshot.freeSlots, snapshot.stock)));
    }

    static boolean isBuyXHelmAction(String text, int opcode, int itemId, int slot,
                                    int component, int expectedSlot) {
        return (opcode == 53 || opcode == 2053)
            && itemId == HELM_ITEM_ID
            && slot == expectedSlot
            && component == SHOP_GRID_WIDGET
            && SlayerTasks.normalize(text).equals("buy x serpentine helm");
    }

    static boolean isAmountPromptText(int mainWidget, int dialogueOpen, String prompt,
                                      String typed, int quantity, boolean promptOpen, boolean busy) {
        String source = SlayerTasks.normalize(prompt);
        return promptOpen && !busy && mainWidget == SHOP_GROUP && dialogueOpen == 1
            && quantity >= 1 && quantity <= 28
            && source.matches("(?:enter|type).*(?:amount|quantity|how many|number).*")
            && typed != null && (typed.isEmpty() || typed.equals(Integer.toString(quantity)));
    }

    static void runPurchaseLoop(PurchaseTracker tracker, PurchaseDriver driver) throws Exception {
        while (driver.active() && !tracker.complete()) {
            driver.checkpoint();
            if (tracker.getState() == BANK) {
                driver.bank();
                tracker.recordBankReceipt();
                continue;
            }
            driver.openShop();
            PurchaseSnapshot snapshot = driver.snapshot();
            if (snapshot.points < 0L) {
                throw new ThievingAgent.RunStopException("Vintage point balance could not be verified; no purchase sent.");
            }
            if (tracker.confirmPurchase(snapshot)) continue;
            if (tracker.getState() == SHOP) {
                tracker.noteShopPoints(snapshot);
                if (tracker.complete()) break;
                int quantity = maxPurchase(snapshot);
                if (quantity == 0) {
                    throw new ThievingAgent.RunStopException(
                        "No free inventory space or Serpentine helm stock; Vintage purchase deferred.");
                }
                if (!driver.buyX(snapshot, quantity, () -> tracker.requestPurchase(snapshot, quantity, driver.time()))) {
                    throw new ThievingAgent.RunStopException(
                        "Exact Buy X Serpentine helm action was not found; no alternative purchase sent.");
                }
            } else if (tracker.getState() == REQUESTED && driver.amountPrompt(tracker.getQuantity())) {
                driver.amount(tracker.getQuantity(), tracker::markAmountSubmitted);
            } else if (driver.time() - tracker.getRequestTime() > 10_000L) {
                throw new ThievingAgent.RunStopException(tracker.getState() == SUBMITTED
                    ? "Waiting for matching Serpentine helms and Vintage-point deduction; no duplicate order sent."
                    : "Waiting for the verified Vintage Buy X amount prompt; no duplicate request sent.");
            }
            driver.pause();
        }
        if (!driver.active()) throw new ThievingAgent.NotRunningException();
    }
}
