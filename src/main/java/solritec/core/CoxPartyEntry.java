/*
 * Drives the raid party window until it shows the requested Chambers of Xeric tier with the
 * requested affliction count. enterParty keeps the ordering rules and talks only to the small
 * PartyController interface, so the same sequence runs against any controller. enterRaid supplies
 * the live controller, which reads widgets through readState, clicks through BankHelper and polls
 * for up to 4.5 seconds per step. selectDropdown opens the raid or tier dropdown, and clicks a row
 * only after the row's owner and text match the requested entry.
 */
package solritec.core;

import static solritec.core.CoxWidgetLocator.isPartyOwner;
import static solritec.core.RaidRules.isChambersOfXericText;
import static solritec.core.RaidRules.isTrialMembersText;
import static solritec.core.SlayerTasks.clean;
import static solritec.core.SlayerTasks.normalize;
import static solritec.core.ThievingAgent.checkRunning;
import static solritec.core.ThievingAgent.describeError;
import static solritec.core.ThievingAgent.getField2;
import static solritec.core.ThievingAgent.getWidget;
import static solritec.core.ThievingAgent.invokeGetter;
import static solritec.core.ThievingAgent.isRunCurrent;
import static solritec.core.ThievingAgent.log;
import static solritec.core.ThievingAgent.nowMillis;
import static solritec.core.ThievingAgent.pause2;
import static solritec.core.ThievingAgent.toInt;
import static solritec.core.ThievingAgent.waitUntil;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import solritec.core.RaidRules.AfflictionTier;
import solritec.core.ThievingAgent.RunStopException;

/**
 * Solo-party guard, raid and difficulty dropdowns, then up to five affliction steps with read-back.
 * Each step waits for its observed count before the next click; no Ready action is sent.
 */
final class CoxPartyEntry
{
	/**
	 * Widget ids that readState reads and the affliction controller clicks. The enclosing window
	 * must be primary interface 32300.
	 */
	static final int HEADER_WIDGET = 32308;
	static final int MEMBERS_WIDGET = 32314;
	static final int AFFLICTION_COUNT_WIDGET = 32458;
	static final int REMOVE_AFFLICTION_BUTTON = 32459;
	static final int ADD_AFFLICTION_BUTTON = 32462;

	/**
	 * Separates the entry sequence from the live client. Each method acts, reads or waits, and any
	 * of them may throw to abort entry.
	 */
	interface PartyController
	{
		void checkpoint() throws Exception;

		PartyState state() throws Exception;

		void select(int dropdownId, int entry) throws Exception;

		void affliction(boolean add) throws Exception;

		/**
		 * Returns false when the condition was not seen in time. enterParty turns that result into
		 * a stop exception.
		 */
		boolean await(Predicate<PartyState> condition) throws Exception;
	}

	/**
	 * Holds the party window as seen by one read. afflictions is -1 when the count widget did not
	 * yield a single value.
	 */
	static final class PartyState
	{
		final String header;
		final String members;
		final String ready;
		final int raidIndex;
		final int modeIndex;
		final int afflictions;

		PartyState(String header, String members, String ready, int raidIndex, int modeIndex, int afflictions)
		{
			this.header = header;
			this.members = members;
			this.ready = ready;
			this.raidIndex = raidIndex;
			this.modeIndex = modeIndex;
			this.afflictions = afflictions;
		}

		/**
		 * After normalize, the header must be "chambers of xeric", optional whitespace, then the
		 * lower-cased tier label in parentheses, and nothing else.
		 */
		boolean matchesRaid(AfflictionTier requested)
		{
			return normalize(header).matches("chambers of xeric\\s*\\("
					+ requested.label.toLowerCase(java.util.Locale.ROOT) + "\\)");
		}

		String describe()
		{
			return "header='" + clean(header).replace('\n', ' ') + "', raidIndex="
					+ raidIndex + ", modeIndex=" + modeIndex
					+ ", members='" + members + "', ready='" + ready + "', afflictions=" + afflictions;
		}

		/**
		 * All three conditions must hold: the tier appears in the header, the members text is
		 * accepted as solo, and the affliction count is exact.
		 */
		boolean isReady(AfflictionTier requested, int requestedAfflictions)
		{
			return matchesRaid(requested) && isTrialMembersText(members) && afflictions == requestedAfflictions;
		}
	}

	static void enterParty(PartyController controller, AfflictionTier requested,
	                       int requestedAfflictions) throws Exception
	{
		// The tier/count pair is validated first, so an invalid request fails before any click.
		RaidRules.checkAfflictionCount(requested, requestedAfflictions);
		controller.checkpoint();
		PartyState first = controller.state();
		// A party with other members stops entry at once, and nothing is clicked to remove them.
		if (!isTrialMembersText(first.members))
		{
			throw new RunStopException("CoX requires a solo party. Other members were not removed.");
		}
		if (!isChambersOfXericText(first.header))
		{
			// Entry 0 of dropdown 32429 is selected only when the header does not already name
			// Chambers of Xeric.
			controller.select(32429, 0);
			if (!controller.await(state -> isChambersOfXericText(state.header)))
			{
				throw new RunStopException("CoX raid selection was not acknowledged by the server.");
			}
		}
		// State is read again because the raid selection above may have changed the header. The
		// tier entry index passed to the dropdown is the tier's enum ordinal.
		if (!controller.state().matchesRaid(requested))
		{
			controller.select(32430, requested.ordinal());
			if (!controller.await(state -> state.matchesRaid(requested)))
			{
				throw new CoxFailures.CoxStopException("CoX could not confirm " + requested.label
						+ " in the party header. Observed: '" + clean(
								controller.state().header) + "'. No Ready action was sent.");
			}
		}
		// Each pass moves the count one step toward the target and waits for that exact value,
		// with at most five passes. Example: count 1 and target 3 give expected 2, then 3, and the
		// third pass breaks. If five steps do not reach the target, the isReady check below stops
		// entry.
		for (int attempt = 0; attempt < 5; attempt++)
		{
			controller.checkpoint();
			PartyState current = controller.state();
			// Membership is checked again on every pass because another player can join between
			// clicks.
			if (!isTrialMembersText(current.members))
			{
				throw new RunStopException("A player joined the CoX party; entry was cancelled.");
			}
			if (current.afflictions == requestedAfflictions)
			{
				break;
			}
			int expected = current.afflictions + (current.afflictions < requestedAfflictions ? 1 : -1);
			controller.affliction(current.afflictions < requestedAfflictions);
			if (!controller.await(state -> state.afflictions == expected))
			{
				throw new RunStopException("The party affliction count was not confirmed. No tomes were purchased.");
			}
		}
		// A final read after the last step. The method only confirms this state and sends no Ready
		// action.
		controller.checkpoint();
		if (!controller.state().isReady(requested, requestedAfflictions))
		{
			throw new RunStopException("The party changed before entry; no Ready action was sent.");
		}
	}

	static PartyState readState() throws Exception
	{
		// Any other primary interface means the party window is not open, so nothing is read.
		if (BankHelper.getPrimaryId() != 32300)
		{
			throw new RunStopException("Open the Librarian raid party menu first.");
		}
		Object counts = getField2(getWidget(AFFLICTION_COUNT_WIDGET), "ax");
		// Any value other than a one-element int array yields -1, which fails every await that
		// waits for a non-negative count.
		int afflictions = counts instanceof int[] && ((int[]) counts).length == 1 ? ((int[]) counts)[0] : -1;
		// Header, members and ready text come from widgets 32308, 32314 and 32425. The two indexes
		// are read from dropdowns 32429 and 32430.
		return new PartyState(BankHelper.getItemName(HEADER_WIDGET), BankHelper.getItemName(MEMBERS_WIDGET),
				BankHelper.getItemName(32425), toInt(invokeGetter(getWidget(32429), "j")),
				toInt(invokeGetter(getWidget(32430), "j")), afflictions);
	}

	static void enterRaid(long runId, AfflictionTier raid, int afflictions) throws Exception
	{
		// The state is logged before and after entry, so a failed entry can be compared with where
		// it started.
		log("CoX party before " + raid.label + ": " + readState().describe());
		try
		{
			enterParty(new PartyController()
			{
				@Override
				public void checkpoint() throws Exception
				{
					// Each checkpoint calls checkRunning with this run's id, which gives
					// enterParty a place to stop between steps.
					checkRunning(runId);
				}

				@Override
				public PartyState state() throws Exception
				{
					return readState();
				}

				@Override
				public void select(int dropdownId, int entry) throws Exception
				{
					selectDropdown(runId, dropdownId, entry);
				}

				@Override
				public void affliction(boolean add) throws Exception
				{
					int widgetId = add ? ADD_AFFLICTION_BUTTON : REMOVE_AFFLICTION_BUTTON;
					// The click counts only if the menu option, after normalize, starts with the
					// matching add or remove text. Otherwise entry stops.
					if (!BankHelper.clickItem(runId, 32300, widgetId,
							option -> normalize(option).startsWith(add ? "add affliction" : "remove affliction")))
					{
						throw new RunStopException("The affliction button did not provide its expected native action.");
					}
				}

				@Override
				public boolean await(Predicate<PartyState> condition) throws Exception
				{
					// Polls every 100 ms for up to 4.5 seconds and ends early once isRunCurrent is
					// false. A timeout and a stale run both return false.
					long deadline = nowMillis() + 4_500L;
					while (isRunCurrent(runId) && nowMillis() < deadline)
					{
						checkRunning(runId);
						if (condition.test(readState()))
						{
							return true;
						}
						pause2(runId, 100L);
					}
					return false;
				}
			}, raid, afflictions);
			log("CoX party confirmed " + raid.label + ": " + readState().describe());
		}
		catch (Exception failure)
		{
			// Reading state for the log can itself fail. That second error is logged with the
			// first failure's description, and the original failure is rethrown either way.
			try
			{
				log("CoX party confirmation failed for " + raid.label + ": " + readState().describe()
						+ "; " + describeError(failure));
			}
			catch (Exception diagnosticFailure)
			{
				log("CoX party confirmation unavailable: " + describeError(failure));
			}
			throw failure;
		}
	}

	static void selectDropdown(long runId, int dropdownId, int requestedEntry) throws Exception
	{
		// Only dropdowns 32429 and 32430 are accepted. Any other id throws
		// IllegalArgumentException rather than a run stop.
		if (dropdownId != 32429 && dropdownId != 32430)
		{
			throw new IllegalArgumentException("Unknown CoX dropdown");
		}
		if (BankHelper.getPrimaryId() != 32300)
		{
			throw new RunStopException("The CoX party window changed.");
		}
		List<?> choices = (List<?>) invokeGetter(getWidget(dropdownId), "i");
		// The entry index must lie within the dropdown's current choice list.
		if (requestedEntry < 0 || requestedEntry >= choices.size())
		{
			throw new RunStopException("The requested raid menu entry is unavailable.");
		}
		// The expected row text is taken from the choice list before the dropdown opens. It is
		// compared later, in normalized form, with the rendered row.
		String expectedText = normalize(String.valueOf(invokeGetter(choices.get(requestedEntry), "a")));
		// When the dropdown is not already open, it is clicked once. After 100 ms it is clicked
		// again if it is still closed and the window is still 32300. The code then waits up to 2
		// seconds for it to open.
		if (!isPartyOwner(dropdownId))
		{
			if (!BankHelper.clickItem(runId, 32300, dropdownId, option -> true))
			{
				throw new RunStopException("The CoX dropdown did not open.");
			}
			pause2(runId, 100L);
			if (!isPartyOwner(dropdownId) && BankHelper.getPrimaryId() == 32300
					&& !BankHelper.clickItem(runId, 32300, dropdownId, option -> true))
			{
				throw new RunStopException("The CoX dropdown did not reopen.");
			}
			// Throws DropdownChangedException at once when the party window is replaced, instead
			// of waiting out the timeout.
			waitUntil(runId, () -> {
				if (BankHelper.getPrimaryId() != 32300)
				{
					throw new CoxWidgetLocator.DropdownChangedException();
				}
				return isPartyOwner(dropdownId);
			}, 2_000L, "The native CoX dropdown did not open.");
			pause2(runId, 100L);
		}
		// Row widgets are numbered from 32432 by entry index; for example, entry 2 is widget
		// 32434. The row's owner value must equal this dropdownId and its text must match before
		// anything is clicked.
		int entryId = 32432 + requestedEntry;
		if (toInt(getField2(getWidget(entryId), "bA")) != dropdownId
				|| !normalize(BankHelper.getItemName(entryId)).equals(expectedText))
		{
			throw new RunStopException("The raid dropdown row belongs to a different selector.");
		}
		waitUntil(runId, () -> {
			if (BankHelper.getPrimaryId() != 32300)
			{
				throw new CoxWidgetLocator.DropdownChangedException();
			}
			return CoxWidgetLocator.findDropdownBounds(dropdownId, entryId, expectedText) != null;
		}, 2_000L, "The native raid dropdown row was not rendered.");
		// selectDropdownEntry performs the click on the matched row. A false result means the
		// selection was not confirmed.
		if (!CoxWidgetLocator.selectDropdownEntry(runId, dropdownId, entryId, expectedText))
		{
			throw new RunStopException("The raid selection action was not confirmed.");
		}
	}

	private CoxPartyEntry()
	{
	}
}
