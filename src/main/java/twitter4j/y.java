/*
 * Combines Serializable with three other interfaces into one type, adding no members.
 */
package twitter4j;

import java.io.Serializable;
import twitter4j.account.a_2;
import twitter4j.account.b;
import twitter4j.auth.c;

public interface y
		extends Serializable, a_2, b, c {
}
