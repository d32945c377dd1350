/*
 * Checks TelmeVo's group choice directly on prio, and its moving on when Manage finds the current
 * file complete.
 */
package prilania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import webui.WebUiStub;

/**
 * The rules by which TelmeVo picks and moves on between priority groups.
 */
public class TelmeVoTest
{
    @Test
    public void everyFileTiedAtTheLowestNonZeroPriorityGetsThree()
    {
        TelmeVo first = new TelmeVo("H", new int[] {2, 1, 3, 1});
        // Start is skipped, so prio is allocated by hand before setRealPriorities writes into it.
        first.prio = new int[4];
        first.setRealPriorities();
        assertArrayEquals(new int[] {0, 3, 0, 3}, first.prio);

        TelmeVo zeroFirst = new TelmeVo("H", new int[] {0, 2, 1, 1});
        zeroFirst.prio = new int[4];
        zeroFirst.setRealPriorities();
        assertArrayEquals(new int[] {0, 0, 3, 3}, zeroFirst.prio);
    }

    @Test
    public void manageMovesOnWhenTheCurrentFileIsComplete() throws Exception
    {
        WebUiStub stub = new WebUiStub(0, "admin", "secret", "H", 0, "a:100:100", "b:100", "c:100");
        // prios is passed without a copy, so the zero Manage writes for the completed file 0 shows
        // here; file 2 at 0 joins no group.
        int[] prios = {1, 2, 0};
        TelmeVo telmeVo = new TelmeVo("H", prios);
        telmeVo.setUserPass("admin", "secret");
        telmeVo.setConnection("127.0.0.1", "" + stub.getPort());
        telmeVo.Start();
        // File 1 reaching 3 shows Manage moved on from file 0 to the next group.
        assertEquals(3, stub.awaitPriority(1, 3));
        assertEquals(0, stub.getPriority(0));
        assertEquals(0, prios[0]);
    }
}
