package telmevo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import webui.WebUiStub;

/**
 * The 002 part's TelmeVo, run as the program's own is.
 */
public class TelmeVoTest
{
    @Test
    public void setsTheFirstGroupThenMovesOnWhenItIsComplete() throws Exception
    {
        WebUiStub stub = new WebUiStub(0, "admin", "secret", "H", 0, "a:100:100", "b:100", "c:100");
        TelmeVo telmeVo = new TelmeVo("H", new int[] {1, 2, 0});
        telmeVo.setUserPass("admin", "secret");
        telmeVo.setConnection("127.0.0.1", "" + stub.getPort());
        telmeVo.Start();
        assertEquals(3, stub.awaitPriority(1, 3));
        assertEquals(0, stub.getPriority(0));
    }
}
