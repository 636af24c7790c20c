/*
 * Holds one boxed integer code, exposed as a public field.
 */
package app.storage;

public class ResultCode {
    public Integer code;

    public ResultCode(Integer code) {
        this.code = code;
    }
}
