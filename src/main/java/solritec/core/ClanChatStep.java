package solritec.core;

import java.util.List;
import java.util.Locale;
import solritec.core.RaidBot.ActionType;
import solritec.core.RaidBot.Snapshot;

/** Native clan receipt state machine. */
final class ClanChatStep
{
	static final int CLAN_LIST_WIDGET = 18128;
	static final int CLAN_NAME_WIDGET = 18129;
	static final int CLAN_JOIN_WIDGET = 18135;
	static final int CLAN_LEAVE_WIDGET = 18140;

	String lastAction = "";
	long sentAt;
	long startedAt;
	int attempts;
	String note = "";

	static String normalize(Object value)
	{
		return ReflectUtil.cleanText(value).replace('_', ' ')
				.replace('\u00a0', ' ').trim().toLowerCase(Locale.ROOT);
	}

	static boolean isValidName(String name)
	{
		return name != null && name.matches("[A-Za-z0-9 _-]{1,12}") && !normalize(name).isEmpty();
	}

	static ClanChatState buildState(GameBinding api, Object clan) throws Exception
	{
		Object joinWidget = api.widgetAt(CLAN_JOIN_WIDGET);
		String chatName = clan == null ? "" : ReflectUtil.cleanText(ReflectUtil.readField(clan, "lLE"));
		String joinText = joinWidget == null ? "" : ReflectUtil.cleanLowerText(api.textOf(joinWidget));
		String ownerName = ReflectUtil.cleanText(ReflectUtil.readField(api.localPlayer, "DxR"));
		Object entries = ReflectUtil.readField(
				Class.forName("com.roatpkz.client.game.qpvbli", false, api.classLoader), "gnAduWon");
		boolean hasOwn = false;
		int entryCount = entries instanceof List ? ((List<?>) entries).size() : 0;
		if (entries instanceof List<?>)
		{
			for (Object entry : (List<?>) entries)
			{
				if (entry != null && (normalize(ReflectUtil.callMethod(entry, "OpLIGq")).equals(normalize(chatName))
						|| normalize(ReflectUtil.callMethod(entry, "oMjHRUYV")).equals(normalize(chatName))))
				{
					hasOwn = true;
					break;
				}
			}
		}
		boolean leaving = entries instanceof List && hasOwn && isValidName(ownerName);
		boolean joinPrompt = entries instanceof List && entryCount == 0 && joinText.contains("join");
		boolean ownChat = isValidName(chatName) && (leaving || joinPrompt);
		return new ClanChatState(ownChat, leaving, api.isPromptOpen(), api.nameInput.isActive(), chatName, ownerName);
	}

	void reset()
	{
		lastAction = "";
		note = "";
		startedAt = 0L;
		sentAt = 0L;
		attempts = 0;
	}

	boolean tryLogin(RaidBot bot, Snapshot snapshot) throws Exception
	{
		ClanChatState state = snapshot.chat;
		if (startedAt == 0L)
		{
			startedAt = snapshot.now;
		}
		if (state.isConfirmed())
		{
			reset();
			return true;
		}
		if (snapshot.now - startedAt > 25_000L)
		{
			bot.stopWith("Own clan chat was not confirmed. Check Clan Chat and restart CoX.");
		}
		else if (!state.ownChat || !isValidName(state.chatName))
		{
			bot.note = "Waiting for the native clan owner and character name before entering CoX.";
			bot.nextActionAt = snapshot.now + 250L;
		}
		else if (state.needsName)
		{
			bot.note = "Entering your own clan chat name...";
			bot.nextActionAt = snapshot.now + 100L;
		}
		else
		{
			String action = state.leaving ? "Leave" : state.prompt ? "Submit" : "Join";
			if (action.equals(lastAction) && snapshot.now - sentAt < 4_000L)
			{
				bot.note = "Waiting for clan chat to confirm " + action.toLowerCase(Locale.ROOT) + "...";
				bot.nextActionAt = snapshot.now + 150L;
			}
			else
			{
				if (!action.equals(lastAction)) { lastAction = action; attempts = 0; }
				if (attempts >= 3)
				{
					bot.stopWith("Clan chat did not confirm " + action.toLowerCase(Locale.ROOT)
							+ " after three attempts. Current raid preserved.");
					return false;
				}
				else if (bot.perform2(snapshot, ActionType.CLAN, action, state.chatName, 500L))
				{
					attempts++;
					sentAt = snapshot.now;
				}
				if (bot.active)
				{
					bot.note = action.equals("Leave") ? "Leaving the current clan chat before joining your own."
							: action.equals("Join") ? "Opening Join Clan for your own character."
							: "Joining your own clan chat; waiting for its owner receipt.";
				}
			}
		}
		return false;
	}

	static final class ClanChatState
	{
		final boolean ownChat;
		final boolean leaving;
		final boolean prompt;
		final boolean needsName;
		final String chatName;
		final String ownerName;

		ClanChatState(boolean ownChat, boolean leaving,
				boolean prompt, boolean needsName, String chatName, String ownerName)
		{
			this.ownChat = ownChat;
			this.leaving = leaving;
			this.prompt = prompt;
			this.needsName = needsName;
			this.chatName = chatName;
			this.ownerName = ownerName;
		}

		boolean isConfirmed()
		{
			return ownChat && leaving && isValidName(chatName)
					&& normalize(chatName).equals(normalize(ownerName));
		}

		static ClanChatState empty()
		{
			return new ClanChatState(false, false, false, false, "", "");
		}

		static ClanChatState ofName(String chatName)
		{
			return new ClanChatState(true, true, false, false, chatName, chatName);
		}
	}
}
