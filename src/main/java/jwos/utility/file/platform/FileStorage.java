/*
 * Storage abstraction usable in try-with-resources, whose default close does nothing and throws
 * nothing.
 */
package jwos.utility.file.platform;

public interface FileStorage extends AutoCloseable {

	@Override
	default void close() {
	}
	
}
