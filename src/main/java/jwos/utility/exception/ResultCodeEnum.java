/*
 * Lets result code types expose their code as a string.
 */
package jwos.utility.exception;

public interface ResultCodeEnum {
    String getCode();
}
