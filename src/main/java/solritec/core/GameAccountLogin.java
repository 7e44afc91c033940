/*
 * Performs one automatic login from a saved account, then optionally restarts the last script.
 * bind reads launch tokens from environment variables, stores the submit callback and task
 * scheduler, and calls startSavedLogin. That method starts a worker thread that runs a credential
 * helper executable, parses its output with readCredentials, and hands the two fields to the
 * scheduler, which submits them once and zeroes them. advanceLogin is built for repeated calls:
 * after a submission it waits for a stable login, checks the character name, and starts the saved
 * script. attemptId lets a cancel or newer start make an older worker's results ignored.
 */
package solritec.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class GameAccountLogin
{
	/**
	 * Receives the decoded label and password; if it throws, the attempt ends with a failure
	 * status and no retry.
	 */
	@FunctionalInterface
	public interface Login
	{
		void submit(String label, String password) throws Exception;
	}

	/**
	 * Set once by a successful bind; a later bind call is ignored.
	 */
	private static volatile boolean bound;
	/**
	 * Becomes true just before submission, which is what lets advanceLogin act.
	 */
	private static volatile boolean loginRequested;
	/**
	 * Ends the attempt for advanceLogin; success also sets it, so each login is handled once.
	 */
	private static volatile boolean cancelled;
	private static volatile String status = "";
	/**
	 * Zero means a logged-in state has not yet been seen since the last check.
	 */
	private static long confirmStartTime;
	private static long loginDeadline;
	private static long loginRequestTime;
	/**
	 * Bumped by each start and cancel; queued tasks compare their captured value to drop stale
	 * work.
	 */
	private static volatile int attemptId;
	private static Login loginTarget;
	private static Consumer<Runnable> taskScheduler;
	/**
	 * Last ticket used; the same ticket is refused a second time.
	 */
	private static String nonce = "";
	private static String lastScript = "";

	/**
	 * Requires exactly 32 lowercase hex characters; null or uppercase input fails.
	 */
	static boolean isHexToken(String value)
	{
		return value != null && value.matches("[0-9a-f]{32}");
	}

	public static synchronized void bind(Login loginTarget, Consumer<Runnable> taskScheduler)
	{
		if (bound)
		{
			return;
		}

		String ticket = System.getenv("RSPSMATE_GAME_ACCOUNT");
		String nonce = System.getenv("RSPSMATE_LOGIN_NONCE");
		String channel = System.getenv("RSPSMATE_LAUNCH_CHANNEL");
		// Any missing or malformed value leaves the class unbound, so startSavedLogin will refuse
		// later calls.
		if (!isHexToken(ticket) || !isHexToken(nonce) || channel == null)
		{
			return;
		}

		GameAccountLogin.loginTarget = loginTarget;
		GameAccountLogin.taskScheduler = taskScheduler;
		bound = true;
		// A missing last-script variable becomes empty, meaning no script is started. Exceptions
		// from startSavedLogin propagate to the caller of bind.
		startSavedLogin(nonce, Objects.toString(System.getenv("RSPSMATE_LAST_SCRIPT"), ""));
	}

	static synchronized void cancel()
	{
		cancelled = true;
		attemptId++;
		status = "Saved-account start cancelled by you.";
	}

	static synchronized void startSavedLogin(String nonce, String lastScript)
	{
		if (!bound || !isHexToken(nonce) || nonce.equals(GameAccountLogin.nonce))
		{
			throw new IllegalStateException("Saved-account login is not ready or this ticket was already used.");
		}
		if (SessionControl.blocked())
		{
			throw new IllegalStateException("Complete server verification manually before requesting another login.");
		}

		long now = System.currentTimeMillis();
		// Blocks a repeat within 15 seconds of an uncancelled request: a request at t and another
		// at t+10000 throws, while t+15000 passes.
		if (loginRequested && !cancelled && now - loginRequestTime < 15_000L)
		{
			throw new IllegalStateException("A login was already requested. Wait for the native login screen to respond.");
		}
		if (!lastScript.isEmpty() && !SessionControl.isKnownScript(lastScript))
		{
			throw new IllegalArgumentException("Unknown last script for this server.");
		}

		GameAccountLogin.nonce = nonce;
		GameAccountLogin.lastScript = lastScript;
		loginRequestTime = now;
		// The deadline is 180 seconds later and is checked by advanceLogin.
		loginDeadline = now + 180_000L;
		loginRequested = false;
		cancelled = false;
		confirmStartTime = 0L;
		int attempt = ++attemptId;
		// Copied to locals so the worker and scheduled task use the values current at this call.
		Login loginTarget = GameAccountLogin.loginTarget;
		Consumer<Runnable> taskScheduler = GameAccountLogin.taskScheduler;
		String channel = System.getenv("RSPSMATE_LAUNCH_CHANNEL");
		status = "Preparing saved account login.";

		Thread worker = new Thread(() ->
		{
			byte[][] credentials = null;
			try
			{
				// On non-Windows systems the attempt ends immediately, without running the helper.
				if (!System.getProperty("os.name", "").startsWith("Windows"))
				{
					status = "Saved-account login requires the Windows credential vault in this release. Log in manually.";
					cancelled = true;
					return;
				}

				Path installRoot = InstallLocator.installRoot();
				Path channelPath = LauncherBridge.channelPath(installRoot, Paths.get(channel));
				Path helper = installRoot.resolve("RSPSMate.exe");
				if (!Files.isRegularFile(helper))
				{
					throw new IOException("Missing credential helper");
				}

				Process process = new ProcessBuilder(helper.toString(),
					"--read-game-account", channelPath.toString(), nonce)
					.redirectError(ProcessBuilder.Redirect.DISCARD)
					.start();
				try
				{
					// The helper gets six seconds; on timeout it is killed and the attempt fails.
					if (!process.waitFor(6, TimeUnit.SECONDS))
					{
						process.destroyForcibly();
						throw new IOException("Credential helper timed out");
					}
					if (process.exitValue() != 0)
					{
						throw new IOException("Credential ticket unavailable");
					}
					// Output is parsed after exit; readCredentials rejects anything other than
					// exactly two valid fields.
					try (InputStream in = process.getInputStream())
					{
						credentials = readCredentials(in);
					}
				}
				finally
				{
					process.getOutputStream().close();
					process.getErrorStream().close();
				}

				// Ownership passes to the scheduled task: clearing the local stops the worker's
				// finally from zeroing arrays the task still needs. The task zeroes them itself.
				byte[][] handoff = credentials;
				credentials = null;
				taskScheduler.accept(() ->
				{
					try
					{
						// A cancel or newer start since this worker began drops the submission;
						// the finally still wipes the fields.
						if (attempt != attemptId)
						{
							return;
						}
						if (cancelled || SessionControl.blocked())
						{
							status = "Manual verification required; automatic login cancelled.";
							cancelled = true;
							return;
						}

						// Marked before the form is submitted.
						loginRequested = true;
						// If already logged in, submission is skipped, but loginRequested stays
						// set so advanceLogin can still finish the attempt.
						if (!SessionControl.isLoggedIn())
						{
							loginTarget.submit(
								new String(handoff[0], StandardCharsets.UTF_8),
								new String(handoff[1], StandardCharsets.UTF_8));
						}
						if (attempt == attemptId)
						{
							status = "Login requested once. Waiting for the server.";
						}
					}
					catch (Exception e)
					{
						if (attempt == attemptId)
						{
							status = "Saved-account login failed. Check the native login screen; no retry was made.";
							cancelled = true;
						}
					}
					finally
					{
						for (byte[] value : handoff)
						{
							Arrays.fill(value, (byte) 0);
						}
					}
				});
			}
			catch (Exception e)
			{
				// Helper or scheduling failures mark only the current attempt as cancelled.
				if (attempt == attemptId)
				{
					status = "Saved-account login is unavailable. Log in manually; no retry was made.";
					cancelled = true;
				}
			}
			finally
			{
				if (credentials != null)
				{
					for (byte[] value : credentials)
					{
						Arrays.fill(value, (byte) 0);
					}
				}
			}
		}, "RSPSMate-saved-account-login");
		// Daemon, so a stuck helper wait does not keep the JVM running.
		worker.setDaemon(true);
		worker.start();
	}

	// Reads two little-endian length-prefixed UTF-8 fields; partial data is zeroed on failure.
	static byte[][] readCredentials(InputStream in) throws IOException
	{
		// Each field has a length from 1 to 512 bytes that decodes to at most 128 chars without
		// NUL, CR or LF. A prefix of 05 00 00 00 gives length 5.
		byte[][] fields = new byte[2][];
		IOException failure = null;
		try
		{
			for (int i = 0; i < fields.length; i++)
			{
				byte[] prefix = in.readNBytes(4);
				if (prefix.length != 4)
				{
					throw new EOFException();
				}
				int length = ByteBuffer.wrap(prefix).order(ByteOrder.LITTLE_ENDIAN).getInt();
				if (length < 1 || length > 512)
				{
					throw new IOException("Invalid credential length");
				}
				fields[i] = in.readNBytes(length);
				if (fields[i].length != length)
				{
					throw new EOFException();
				}
				String value = new String(fields[i], StandardCharsets.UTF_8);
				if (value.length() > 128 || value.indexOf('\0') >= 0
					|| value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)
				{
					throw new IOException("Invalid credential data");
				}
			}
			// This read waits for end of stream, so the writer must close its output after the
			// second field.
			if (in.read() != -1)
			{
				throw new IOException("Unexpected credential data");
			}
			return fields;
		}
		catch (IOException e)
		{
			// Recording the failure makes the finally zero partial fields only on error; on
			// success the caller owns the arrays.
			failure = e;
			throw e;
		}
		finally
		{
			if (failure != null)
			{
				for (byte[] value : fields)
				{
					if (value != null)
					{
						Arrays.fill(value, (byte) 0);
					}
				}
			}
		}
	}

	public static void attachLegacy(Object client, Consumer<Runnable> scheduler)
	{
		// Without a valid account token nothing is looked up or bound.
		if (!isHexToken(System.getenv("RSPSMATE_GAME_ACCOUNT")))
		{
			return;
		}

		try
		{
			legacy(client, scheduler);
		}
		catch (Exception e)
		{
			// Reflection or bind failures become a status message; nothing is rethrown.
			status = "Saved-account login is unavailable for this client layout. Log in manually.";
		}
	}

	public static void legacy(Object client, Consumer<Runnable> scheduler) throws Exception
	{
		Server server = Server.current();
		// The login method and its parameter order depend on the current server: Impact uses
		// (boolean, String, String, String), other servers (String, String, boolean).
		Method login = server == Server.IMPACT
			? ImpactTrainerBridge.findMethod(client.getClass(), "M", void.class,
				boolean.class, String.class, String.class, String.class)
			: ReflectUtil.method(client.getClass(), server == Server.ROAT
				? "LKLeepc" : "a", String.class, String.class, boolean.class);

		bind((label, password) ->
		{
			if (server == Server.IMPACT)
			{
				// Arguments follow the signature chosen above; Impact gets false first and an
				// empty string last.
				login.invoke(client, false, label, password, "");
			}
			else
			{
				login.invoke(client, label, password, false);
			}
		}, runnable ->
		{
			// Each scheduled task runs on its own new daemon thread.
			Thread worker = new Thread(runnable, "RSPSMate-native-login");
			worker.setDaemon(true);
			worker.start();
		});
	}

	static void advanceLogin()
	{
		// Does nothing until a submission has been marked and while the attempt is live.
		if (!bound || cancelled || !loginRequested)
		{
			return;
		}
		long now = System.currentTimeMillis();
		if (SessionControl.blocked())
		{
			cancelled = true;
			status = "Manual verification required; automatic start cancelled.";
			return;
		}
		if (now > loginDeadline)
		{
			cancelled = true;
			status = "Login was not confirmed. Check the client; no retry was made.";
			return;
		}
		if (!SessionControl.isLoggedIn())
		{
			// Any logged-out reading restarts the confirmation timer, so the two seconds must be
			// continuous.
			confirmStartTime = 0L;
			return;
		}
		if (confirmStartTime == 0L)
		{
			confirmStartTime = now;
			return;
		}
		// Example: logged in first seen at t=0 only records the time; t=1500 still waits; at
		// t=2000 it proceeds once membership authorizes the selection, until the deadline expires.
		if (now - confirmStartTime < 2_000L || !MembershipGate.isAuthorizedForSelected())
		{
			return;
		}

		String expectedCharacter = System.getenv("RSPSMATE_EXPECTED_CHARACTER");
		String activeCharacter = SessionControl.name();
		// An absent or empty expected name skips the check; otherwise both names are compared
		// after normalizing.
		if (expectedCharacter != null && !expectedCharacter.isEmpty()
			&& !ClanChatStep.normalize(expectedCharacter).equals(ClanChatStep.normalize(activeCharacter)))
		{
			cancelled = true;
			status = "The game character differs from this saved profile. Automatic script start cancelled.";
			return;
		}

		String script = lastScript;
		// Marked finished before starting the script so later calls return early even if the start
		// fails.
		cancelled = true;
		status = "Saved account logged in.";
		// A script already running is left alone.
		if (script != null && !script.isEmpty() && !SessionControl.runner().running)
		{
			try
			{
				SessionControl.startScript(script);
			}
			catch (RuntimeException e)
			{
				status = "Logged in; last script could not start. Check script access and configuration.";
			}
		}
	}

	private GameAccountLogin()
	{
	}
}
