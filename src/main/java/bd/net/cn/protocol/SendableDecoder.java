/*
 * Turns a received Message into an object and names the type string it handles.
 */
package bd.net.cn.protocol;

import bd.net.Message;

public interface SendableDecoder<T> {

    T decode(Message m);

    String type();
}
