import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest
{
	@After
	public void stop() throws Exception
	{
		Host.stop();
	}

	/** The host starts GloftIRO3, which makes its GameCanvas current; its thread paints frames. */
	@Test
	public void canvasIsCurrentAndPaints() throws Exception
	{
		Host.start();
		assertTrue(Host.game.getName().equals("GameCanvas"));
		// Read after start, so the wait below needs six fresh ticks rather than a count already
		// reached.
		final int tick = (Integer) Host.get("tickCount");
		Host.waitFor("frames painted", () -> (Integer) Host.get("tickCount") > tick + 5 && (Integer) Host.get("frameClock") > 0);
	}
}
