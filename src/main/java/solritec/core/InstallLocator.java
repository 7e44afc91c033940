package solritec.core;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/** Locates the installation without depending on the current working directory. */
final class InstallLocator {
    private InstallLocator() {}

    private static final String userHome=System.getProperty("user.home");

    /** Locates the installation from this running agent without reading the process working directory. */
    static Path installRoot(){
        try {
            // Starts from the agent jar's own location, so the working directory never affects the
            // result.
            Path agent=Paths.get(InstallLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            String injected=System.getenv("RSPSMATE_INSTALL_ROOT");
            // The injected root is honoured only on macOS, only for the unversioned agent jar, and
            // only when it is set.
            boolean directReminderLaunch=System.getProperty("os.name","").toLowerCase(Locale.ROOT).contains("mac")
                    &&injected!=null
                    &&agent.getFileName().toString().equals("rspsmate-agent.jar");
            if(directReminderLaunch){
                Path fixed=Paths.get(userHome,"Library","Application Support","RSPSMate").toAbsolutePath().normalize();
                Path requested=Paths.get(injected).toAbsolutePath().normalize();
                // The injected path is used only if it normalizes to exactly the fixed Application
                // Support folder; any other value falls through to the jar location.
                if(requested.equals(fixed))return requested;
            }
            return installRootOf(agent);
        } catch (Exception ex) {
            // Any failure, including a missing code source or a bad URI, surfaces as this one
            // exception with its cause.
            throw new IllegalStateException("The bot installation folder is unavailable.",ex);
        }
    }

    /**
     * Recognizes an updater-managed agent copy and resolves to its installation.
     * Every other jar path runs from its own parent.
     */
    static Path installRootOf(Path agentJar){
        Path agent=agentJar.toAbsolutePath().normalize();
        Path parent=agent.getParent();
        if(parent==null)throw new IllegalArgumentException("The agent has no installation folder.");
        // Only an agent jar, plain or with a dotted numeric suffix, that sits directly in
        // ".updates" is redirected. Every other jar resolves to its parent.
        if(!agent.getFileName().toString().matches("rspsmate-agent(?:-[0-9.]+)?\\.jar")
                ||parent.getFileName()==null
                ||!parent.getFileName().toString().equals(".updates"))return parent;
        Path candidate=parent.getParent();
        // The grandparent counts as the installation only when both launcher files exist;
        // otherwise the ".updates" folder is the root.
        if(candidate!=null
                &&Files.isRegularFile(candidate.resolve("run.bat"))
                &&Files.isRegularFile(candidate.resolve("RSPSMate.exe")))return candidate;
        return parent;
    }
}
