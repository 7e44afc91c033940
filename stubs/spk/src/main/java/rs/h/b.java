// Stand-in for the SpawnPK client's menu-entry callback: run when its added menu entry is chosen.
package rs.h;

public interface b {
    void invoke();
}
