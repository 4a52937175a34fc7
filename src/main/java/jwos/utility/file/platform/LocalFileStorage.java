/*
 * A FileStorage with no members, so it only inherits the no-op close.
 */
package jwos.utility.file.platform;

public class LocalFileStorage implements FileStorage {

}
