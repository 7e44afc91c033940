package solritec.core;

final class VintageExchange {
    static volatile boolean inExchange;
    private VintageExchange() {
    }

    static boolean isSafeShopPoint(java.awt.Point point, int plane) {
        return point != null
            && DailyLogic.isHomeArea(point.x, point.y, plane,
                ThievingAgent.homeStallX, ThievingAgent.homeStallY, ThievingAgent.homePlane)
            && !Planner.isInBarrows(point.x, point.y, plane);
    }

    static void tradeHelms(ThievingAgent.AgentContext action) throws Exception {
        LocalPlayer.Entity self = LocalPlayer.snapshot();
        if (!isSafeShopPoint(self.tile, self.plane)) {
            throw new ThievingAgent.RunStopException("Vintage exchange left the safe home area.");
        }
        WalkController.runWithTemporaryCollision(ThievingAgent.client, self.baseX, self.baseY, self.plane,
            point -> isSafeShopPoint(point, self.plane), action);
    }

    private static void requireSafeHome() throws Exception {
        if (!SharedSafety.isHomeArrived() || !isSafeShopPoint(ThievingAgent.playerTile(), ThievingAgent.plane())) {
            throw new ThievingAgent.RunStopException(
                "Vintage exchange requires safe home; no remote purchase was sent.");
        }
    }

    static boolean visible() throws Exception {
        return BankHelper.getPrimaryId() == VintagePurchases.SHOP_GROUP
            && VintagePurchases.isPointStoreTitle(BankHelper.getItemName(VintagePurchases.TITLE_WIDGET))
            && BankHelper.collectReachable(VintagePurchases.SHOP_GROUP)
                .contains(VintagePurchases.SHOP_GRID_WIDGET);
    }

    static long readPointBalance() throws Exception {
        return VintagePurchases.parsePointBalance(
            java.util.List.of(BankHelper.getItemName(VintagePurchases.BALANCE_WIDGET)));
    }

    static boolean isMainStockSelected() throws Exception {
        if (!visible()) return false;
        Class<?> holder = Class.forName("rs.n.c.aO", false, ThievingAgent.clientLoader);
        return VintagePurchases.isMainStockSelected(
            BankHelper.getItemName(VintagePurchases.STOCK_TAB_TEXT_WIDGET),
            ThievingAgent.getField2(ThievingAgent.getWidget(VintagePurchases.STOCK_TAB_WIDGET), "E"),
            holder.getField("d").get(null), holder.getField("e").get(null));
    }

    private static VintagePurchases.PurchaseSnapshot snapshotPurchase(long runId) throws Exception {
        VintagePurchases.PurchaseSnapshot[] result = new VintagePurchases.PurchaseSnapshot[1];
        GameThreadDispatcher.runOnGameThread(() -> {
            ThievingAgent.checkRunning(runId);
            requireSafeHome();
            if (!visible() || !isMainStockSelected()) {
                throw new ThievingAgent.RunStopException(
                    "Vintage Point Store/Main stock is not confirmed; purchase blocked.");
            }
            long points = readPointBalance();
            long helms = 0L;
            for (BarrowsLootTracker.LootEntry entry : SpawnActions.inventoryQuantities()) {
                if (VintagePurchases.isHelmItem(entry.itemId, entry.name)) helms += entry.quantity;
            }
            Object grid = ThievingAgent.getWidget(VintagePurchases.SHOP_GRID_WIDGET);
            int[] items = (int[])ThievingAgent.getField2(grid, "az");
            int[] counts = (int[])ThievingAgent.getField2(grid, "ax");
            int slot = -1;
            int freeSlots = 0;
            if (items != null && counts != null && items.length == counts.length) {
                for (int index = 0; index < items.length; index++) {
                    // grid entries hold the helm id plus one
                    if (items[index] != VintagePurchases.HELM_ITEM_ID + 1) continue;
                    if (slot >= 0) throw new ThievingAgent.RunStopException("Ambiguous Serpentine helm slots; no purchase sent.");
                    slot = index;
                    freeSlots = VintagePurchases.slotCapacity(counts[index]);
                }
            }
            if (points >= VintagePurchases.POINTS_PER_HELM && slot >= 0) {
                String price = BankHelper.getItemName(VintagePurchases.PRICE_WIDGET_BASE + slot);
                if (!VintagePurchases.isFivePointPrice(price)) {
                    throw new ThievingAgent.RunStopException(
                        "The Serpentine helm's displayed five-point price was not confirmed; no purchase sent.");
                }
            }
            int stock = SpawnActions.items(3214).size();
            result[0] = new VintagePurchases.PurchaseSnapshot(points, helms,
                28 - stock, freeSlots, slot);
        });
        return result[0];
    }

    private static boolean isMasterNpcValid(SpawnActions.NearbyEntity npc) throws Exception {
        return VintagePurchases.isMasterItem(npc.id, npc.name)
            && CampCheck.isValidNpc(npc)
            && isSafeShopPoint(ThievingAgent.entityTile(npc.entity), ThievingAgent.plane())
            && SharedSafety.isHomeArrived();
    }

    private static void openPointStore(long runId, VintagePurchases.PurchaseTracker tracker)
        throws Exception {
        requireSafeHome();
        if (tracker.getState() == VintagePurchases.PurchaseState.REQUESTED
            || tracker.getState() == VintagePurchases.PurchaseState.SUBMITTED) {
            if (visible() && isMainStockSelected()) return;
            logShopDiagnostic("Pending order: waiting for the same Vintage shop/Main stock");
            throw new ThievingAgent.RunStopException(
                "Waiting for the pending Vintage order's shop; no new Trade or purchase sent.");
        }
        if (visible()) {
            selectMainStock(runId);
            return;
        }
        BankHelper.closeBankPrompt(runId);
        BreakScheduler.tryStartBreak(runId);
        requireSafeHome();
        java.util.List<SpawnActions.NearbyEntity> masters = SpawnActions.findNearbyUnbounded(
            java.util.Set.of(VintagePurchases.MASTER_ITEM_ID));
        java.awt.Point from = ThievingAgent.playerTile();
        masters.removeIf(npc -> !VintagePurchases.isMasterItem(npc.id, npc.name)
            || !isSafeShopPoint(npc.location, ThievingAgent.homePlane));
        masters.sort(java.util.Comparator.comparingDouble(
            npc -> npc.location.distanceSq(from)));
        if (masters.isEmpty()) {
            throw new ThievingAgent.RunStopException("No verified Vintage master loaded at home.");
        }
        SpawnActions.NearbyEntity master = masters.get(0);
        ThievingAgent.setStatus("Vintage exchange: Trade Vintage master...");
        if (!ObjectInteraction.interactWithTarget(new ObjectInteraction.InteractionTarget() {
            public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(runId);
                requireSafeHome();
            }

            public boolean current() throws Exception {
                return isMasterNpcValid(master);
            }

            public boolean interact() throws Exception {
                return SpawnActions.tryActionGuarded(runId, master, "Trade",
                    () -> ThievingAgent.log("Vintage Trade dispatched: npc="
                        + master.id + " tile=" + master.location),
                    () -> isMasterNpcValid(master));
            }

            public void approach() throws Exception {
                WalkController.walkTo(runId,
                    ThievingAgent.entityTile(master.entity));
            }
        }, ObjectInteraction.rollIdleBreak(ThievingAgent.random,
            ThievingAgent.playerTile().distance(master.location)))) {
            throw new ThievingAgent.RunStopException("The Vintage master's exact Trade action is unavailable.");
        }
        try {
            ThievingAgent.waitUntil(runId, VintageExchange::visible, 10_000L,
                "Vintage Point Store was not confirmed after Trade.");
        } catch (ThievingAgent.RunStopException wait) {
            logShopDiagnostic("Trade confirmation failed");
            throw wait;
        }
        selectMainStock(runId);
    }

    private static void selectMainStock(long runId) throws Exception {
        if (isMainStockSelected()) return;
        if (ThievingAgent.getWidget(VintagePurchases.STOCK_TAB_WIDGET) == null
            || !BankHelper.collectReachable(VintagePurchases.SHOP_GROUP)
                .contains(VintagePurchases.STOCK_TAB_WIDGET)
            || !SlayerTasks.normalize(BankHelper.getItemName(VintagePurchases.STOCK_TAB_TEXT_WIDGET))
                .equals("main stock")
            || !BankHelper.clickItem(runId, VintagePurchases.SHOP_GROUP,
                VintagePurchases.STOCK_TAB_WIDGET,
                item -> SlayerTasks.normalize(item).equals("select tab"))) {
            throw new ThievingAgent.RunStopException(
                "Vintage Main stock tab was not confirmed; no Weekly or alternate purchase sent.");
        }
        ThievingAgent.waitUntil(runId, VintageExchange::isMainStockSelected, 5_000L,
            "Vintage Main stock selection was not acknowledged.");
        ThievingAgent.pause2(runId, 150L);
    }

    static java.awt.Rectangle helmSlotBounds(int slot) throws Exception {
        Object grid = ThievingAgent.getWidget(VintagePurchases.SHOP_GRID_WIDGET);
        java.awt.Point origin = ThievingAgent.findWidgetPoint(VintagePurchases.SHOP_GROUP,
            VintagePurchases.SHOP_GRID_WIDGET, new java.util.HashSet<>());
        int columns = ThievingAgent.toInt(ThievingAgent.getField2(grid, "P"));
        int paddingX = ThievingAgent.toInt(ThievingAgent.getField2(grid, "ac"));
        int paddingY = ThievingAgent.toInt(ThievingAgent.getField2(grid, "ap"));
        if (origin == null || slot < 0 || columns < 1 || columns > 16
            || paddingX < 0 || paddingX > 64 || paddingY < 0 || paddingY > 64) {
            throw new ThievingAgent.RunStopException("The current Vintage item grid bounds are unreadable.");
        }
        int xOffset = 0;
        int yOffset = 0;
        int[] xOffsets = (int[])ThievingAgent.getField2(grid, "K");
        int[] yOffsets = (int[])ThievingAgent.getField2(grid, "as");
        if (slot < 20 && xOffsets != null && slot < xOffsets.length) xOffset = xOffsets[slot];
        if (slot < 20 && yOffsets != null && slot < yOffsets.length) yOffset = yOffsets[slot];
        int width = 32;
        int height = 32;
        int column = slot % columns;
        int row = slot / columns;
        return new java.awt.Rectangle(origin.x + column * (width + paddingX) + xOffset,
            origin.y + row * (height + paddingY) + yOffset, width, height);
    }

    static java.awt.Rectangle scrollBounds() throws Exception {
        java.awt.Point origin = ThievingAgent.findWidgetPoint(VintagePurchases.SHOP_GROUP,
            VintagePurchases.SCROLL_WIDGET, new java.util.HashSet<>());
        if (origin == null) {
            throw new ThievingAgent.RunStopException("The Vintage scroll container is unavailable.");
        }
        java.awt.Dimension size = BankHelper.dimensionOf(ThievingAgent.getWidget(VintagePurchases.SCROLL_WIDGET));
        return new java.awt.Rectangle(origin.x, origin.y, size.width, size.height);
    }

    private static boolean isHelmOfferAt(int slot) throws Exception {
        if (!isMainStockSelected() || slot < 0) return false;
        Object grid = ThievingAgent.getWidget(VintagePurchases.SHOP_GRID_WIDGET);
        int[] items = (int[])ThievingAgent.getField2(grid, "az");
        return items != null && slot < items.length
            && items[slot] == VintagePurchases.HELM_ITEM_ID + 1
            && VintagePurchases.isFivePointPrice(
                BankHelper.getItemName(VintagePurchases.PRICE_WIDGET_BASE + slot));
    }

    private static void scrollToHelm(long runId, int slot) throws Exception {
        for (int attempt = 0; attempt < 12; attempt++) {
            ThievingAgent.checkRunning(runId);
            requireSafeHome();
            if (!isHelmOfferAt(slot)) {
                throw new ThievingAgent.RunStopException("The Vintage helm offer changed before scrolling.");
            }
            java.awt.Rectangle slotBounds = helmSlotBounds(slot);
            java.awt.Rectangle bounds = scrollBounds();
            if (bounds.contains(slotBounds)) return;
            if (slotBounds.x < bounds.x || slotBounds.x + slotBounds.width > bounds.x + bounds.width) {
                throw new ThievingAgent.RunStopException(
                    "The Vintage helm is outside the current horizontal shop bounds.");
            }
            // wheel over the container centre toward the clipped slot
            int direction = slotBounds.y < bounds.y ? -1 : 1;
            java.awt.Point pointer = new java.awt.Point(
                4 + bounds.x + bounds.width / 2,
                4 + bounds.y + bounds.height / 2);
            ThievingAgent.moveMouseHumanly(runId, pointer);
            ThievingAgent.runOnClient(() -> {
                ThievingAgent.checkRunning(runId);
                requireSafeHome();
                if (!isHelmOfferAt(slot)) {
                    throw new ThievingAgent.RunStopException("Vintage shop changed before scrolling.");
                }
                InputInjector.dispatchInput("mouseWheelMoved", new java.awt.event.MouseWheelEvent(
                    ThievingAgent.gameCanvas,
                    java.awt.event.MouseEvent.MOUSE_WHEEL,
                    System.currentTimeMillis(), 0, pointer.x, pointer.y,
                    0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL,
                    3, direction * 3));
            });
            ThievingAgent.pause2(runId, 120L);
        }
        logShopDiagnostic("Helm could not be revealed");
        throw new ThievingAgent.RunStopException(
            "The Serpentine helm could not be revealed in the Vintage scroll list; no clipped item was clicked.");
    }

    private static boolean buyHelms(long runId, VintagePurchases.PurchaseSnapshot snapshot,
                                    int quantity, ThievingAgent.Action afterBuyX) throws Exception {
        if (snapshot.helmSlot < 0 || quantity < 1) return false;
        scrollToHelm(runId, snapshot.helmSlot);
        int halfWidth = Math.max(0, (ThievingAgent.toInt(ThievingAgent.invokeGetter(
            ThievingAgent.client, "at")) - 512) / 2);
        int halfHeight = Math.max(0, (ThievingAgent.toInt(ThievingAgent.invokeGetter(
            ThievingAgent.client, "as")) - 334) / 2);
        // candidate canvas offsets tried in turn for the click point
        java.awt.Point[] offsets = {
            new java.awt.Point(4, 4),
            new java.awt.Point(0, 0), new java.awt.Point(halfWidth, halfHeight)
        };
        for (java.awt.Point offset : offsets) {
            ThievingAgent.checkRunning(runId);
            requireSafeHome();
            java.awt.Rectangle menusBounds = helmSlotBounds(snapshot.helmSlot);
            if (!scrollBounds().contains(menusBounds)) return false;
            java.awt.Point target = new java.awt.Point(offset.x + menusBounds.x + 16
                + (RoutineMouseTiming.enabled ? ThievingAgent.random.nextInt(7) - 3 : 0),
                offset.y + menusBounds.y + 16
                + (RoutineMouseTiming.enabled ? ThievingAgent.random.nextInt(7) - 3 : 0));
            if (!ThievingAgent.isInViewport(target)) continue;
            ThievingAgent.moveMouseHumanly(runId, target);
            ThievingAgent.pause2(runId, 110L);
            if (SpawnActions.runWhenReadyThen(runId, (option, identifier,
                parameter1, parameter2, component) -> VintagePurchases.isBuyXHelmAction(
                    option, identifier, parameter1, parameter2, component,
                    snapshot.helmSlot)
                && visible()
                && ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) == 0
                && readPointBalance() == snapshot.points
                && isHelmOfferAt(snapshot.helmSlot)
                && scrollBounds().contains(helmSlotBounds(snapshot.helmSlot)), item -> {
                item.run();
                afterBuyX.run();
                ThievingAgent.log("Vintage Buy X requested: item="
                    + VintagePurchases.HELM_ITEM_ID + " quantity=" + quantity
                    + " points=" + snapshot.points);
            })) return true;
        }
        return false;
    }

    private static boolean isAmountPromptOpen(VintagePurchases.PurchaseTracker tracker) throws Exception {
        if (tracker.getState() != VintagePurchases.PurchaseState.REQUESTED
            || !AccountManager.getPinPrompt().isEmpty()) return false;
        return VintagePurchases.isAmountPromptText(
            BankHelper.getPrimaryId(),
            ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")),
            String.valueOf(ThievingAgent.getField2(ThievingAgent.client, "dW")),
            String.valueOf(ThievingAgent.getField2(ThievingAgent.client, "dY")),
            tracker.getQuantity(), true, false) && visible();
    }

    static void talkToBanker(long runId, SpawnActions.NearbyEntity banker, String option) throws Exception {
        if (!inExchange || !RoutineMouseTiming.enabled || ThievingAgent.random.nextInt(8) != 0) return;
        ThievingAgent.BooleanCheck current = () -> inExchange
            && BankHelper.getPrimaryId() == -1
            && BankHelper.getOpenId() == -1
            && ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) == 0
            && SharedSafety.isHomeArrived()
            && SlayerTasks.normalize(banker.name).equals("banker")
            && CampCheck.isValidNpc(banker);
        if (!current.get()) return;
        ThievingAgent.pause2(runId, 180 + ThievingAgent.random.nextInt(221));
        if (current.get()) {
            SpawnActions.tryActionGuarded(runId, banker, option, () -> {}, current);
        }
    }

    static void runVintageExchange(long runId, VintagePurchases.PurchaseTracker tracker,
                                   ThievingAgent.Action afterBankReceipt) throws Exception {
        if (tracker.complete()) return;
        inExchange = true;
        try {
            VintagePurchases.runPurchaseLoop(tracker, new VintagePurchases.PurchaseDriver() {
                public boolean active() {
                    return ThievingAgent.isRunCurrent(runId);
                }

                public long time() {
                    return ThievingAgent.nowMillis();
                }

                public void checkpoint() throws Exception {
                    ThievingAgent.checkRunning(runId);
                    requireSafeHome();
                }

                public void bank() throws Exception {
                    ThievingAgent.setStatus("Vintage exchange: banking helms and carried items...");
                    ImplingLoadout.bankAtHome(runId, "Vintage exchange");
                    afterBankReceipt.run();
                }

                public void openShop() throws Exception {
                    openPointStore(runId, tracker);
                }

                public VintagePurchases.PurchaseSnapshot snapshot() throws Exception {
                    ThievingAgent.setStatus(tracker.progress());
                    return snapshotPurchase(runId);
                }

                public boolean buyX(VintagePurchases.PurchaseSnapshot snapshot, int quantity,
                                    ThievingAgent.Action afterBuyX) throws Exception {
                    return buyHelms(runId, snapshot, quantity, afterBuyX);
                }

                public boolean amountPrompt(int quantity) throws Exception {
                    return isAmountPromptOpen(tracker);
                }

                public void amount(int quantity, ThievingAgent.Action afterDigits) throws Exception {
                    ThievingAgent.runOnClient(() -> {
                        ThievingAgent.checkRunning(runId);
                        requireSafeHome();
                        if (!isAmountPromptOpen(tracker)) {
                            throw new ThievingAgent.RunStopException(
                                "Vintage Buy X prompt changed; no amount submitted.");
                        }
                        ThievingAgent.setField(ThievingAgent.client, "dY",
                            Integer.toString(quantity));
                        afterDigits.run();
                        ThievingAgent.pressEnter();
                    });
                }

                public void pause() throws Exception {
                    ThievingAgent.pause2(runId, 100L);
                }
            });
            BankHelper.closeBankPrompt(runId);
            ThievingAgent.setStatus(tracker.progress() + "; starting Blood Reavers...");
            ThievingAgent.log(tracker.progress());
        } catch (SharedSafety.SafetyInterrupt interrupt) {
            GameThreadDispatcher.runOnGameThread(() -> {
                if (ThievingAgent.isRunCurrent(runId) && isAmountPromptOpen(tracker)) {
                    ThievingAgent.setField(ThievingAgent.client, "fN", 0);
                    ThievingAgent.setField(ThievingAgent.client, "dY", "");
                    ThievingAgent.setField(ThievingAgent.client, "fM", true);
                    tracker.cancelRequest();
                }
            });
            throw interrupt;
        } catch (ThievingAgent.RunStopException failure) {
            logShopDiagnostic(failure.getMessage());
            throw failure;
        } finally {
            inExchange = false;
        }
    }

    private static void logShopDiagnostic(String reason) {
        try {
            StringBuilder report = new StringBuilder()
                .append("Vintage exchange: ").append(reason).append('\n')
                .append("main=").append(BankHelper.getPrimaryId())
                .append(" dialogue=").append(BankHelper.getOpenId())
                .append(" expected=").append(VintagePurchases.SHOP_GROUP)
                .append(" grid=").append(VintagePurchases.SHOP_GRID_WIDGET).append('\n')
                .append(LocalPlayer.current().describe()).append('\n');
            if (BankHelper.getPrimaryId() == VintagePurchases.SHOP_GROUP) {
                report.append("title=").append(BankHelper.getItemName(VintagePurchases.TITLE_WIDGET)).append('\n')
                    .append("balance=").append(BankHelper.getItemName(VintagePurchases.BALANCE_WIDGET)).append('\n')
                    .append("mainStock=").append(isMainStockSelected()).append('\n');
            }
            java.nio.file.Files.writeString(ThievingAgent.scriptDirectory().resolve("vintage-shop-check.txt"),
                report.toString());
            ThievingAgent.log(report.toString().replace('\n', ' '));
        } catch (Exception failure) {
            ThievingAgent.log("Vintage shop diagnostic failed: " + ThievingAgent.describeError(failure));
        }
    }

}
