package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.file.FileConnection;

import org.junit.Test;

/**
 * The rules under the file jobs' quota and space checks that a run cannot reach: free space the device does not know
 * (-1) never refuses a download, and transfers use up the quotas down to 1, never to "none" (-1).
 */
public class QuotaRulesTest {
	static FileConnection free(final long available) {
		return (FileConnection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(), new Class[] {FileConnection.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return Long.valueOf(available);
					}
				});
	}

	@Test
	public void lowSpaceOnlyWhenKnownAndShort() {
		assertFalse(AbstractSyncSession.hasLowSpace(free(-1L), 5000L));
		assertTrue(AbstractSyncSession.hasLowSpace(free(4999L), 5000L));
		assertFalse(AbstractSyncSession.hasLowSpace(free(5000L), 5000L));
	}

	@Test
	public void transfersUseUpQuotas() {
		long[] quotas = {5000L, -1L};
		SyncSettings.setQuotas(quotas);
		SyncSettings.reduceQuotas(3000L, 3000L);
		assertArrayEquals(new long[] {2000L, -1L}, quotas);
		SyncSettings.reduceQuotas(2500L, 0L);
		assertArrayEquals(new long[] {1L, -1L}, quotas);
	}
}
