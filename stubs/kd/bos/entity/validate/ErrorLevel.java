/* Stand-in for the platform's enum of this name: an Error drops the row from the operation, a
 * FatalError stops the whole operation. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    FatalError
}
