// Stand-in for the SpawnPK client's login handler (client field G): a(boolean) sends the login
// fields fk/fl/fm, printed as one ACTION line; the scenario's login.accepts says if it logs in
// (then the local player carries the login name).
package rs;

public class Login {
    /** Set when the server asks for the account PIN (the agent then resends with fm = PIN). */
    public boolean j;
    private final Client client;

    public Login(Client client) {
        this.client = client;
    }

    public void a(boolean reconnect) {
        System.out.println("ACTION login " + client.fk);
        if (client.acceptsLogin) {
            client.gameState = 30;
            client.fc = true;
            client.localPlayer.aZ = client.fk;
        }
    }
}
