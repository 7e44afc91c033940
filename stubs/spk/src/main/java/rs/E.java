// Stand-in for the SpawnPK client's replacement drawing surface (client field hH): never set here, the normal
// canvas is used.
package rs;

public class E {
}
