package bd.net;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Accounts keep a salted hash of the password, never the password itself.
 */
public class UserTest {

    @Test
    public void onlyTheRegisteredPasswordMatches() {
        User user = new User("Ann", "Ann Lee", "s3cret", "ann@lab.example", "Lab", "lab-disk", User.ACTIVE);

        assertTrue(user.passwordMatches("s3cret"));
        assertFalse(user.passwordMatches("S3cret"));
        assertFalse(user.passwordMatches(null));
        assertEquals("ann", user.getUserName());
    }

    @Test
    public void theSamePasswordIsStoredUnderADifferentSaltEachTime() {
        User a = new User("ann", "Ann", "s3cret", "a@lab.example");
        User b = new User("ann", "Ann", "s3cret", "a@lab.example");

        assertNotEquals(a.getSalt(), b.getSalt());
        assertNotEquals(a.getPasswordHash(), b.getPasswordHash());
    }

    @Test
    public void theDemoAccountIsKnownByNameInAnyCase() {
        assertTrue(new User("Demo", "x", "lab").isDemo());
        assertFalse(new User("demos", "x", "lab").isDemo());
    }
}
