package telmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import webui.WebUiStub;

/**
 * The telmevo package's TelmeVo, run as the program's own is.
 */
public class TelmeVoTest
{
    /**
     * Runs TelmeVo with priorities 1, 0 against the stand-in on port args[0], in a process of its
     * own, since TelmeVo ends the process when every file is done.
     * @param args The stand-in's port
     */
    public static void main(String[] args)
    {
        TelmeVo telmeVo = new TelmeVo("H", new int[] {1, 0});
        telmeVo.setUserPass("admin", "secret");
        telmeVo.setConnection("127.0.0.1", args[0]);
        telmeVo.Start();
    }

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

    @Test
    public void exitsWhenTheLastFileIsComplete() throws Exception
    {
        WebUiStub stub = new WebUiStub(0, "admin", "secret", "H", 0, "a:100:100", "b:100");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), TelmeVoTest.class.getName(), "" + stub.getPort())
                .inheritIO().start();
        try
        {
            assertTrue(process.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, process.exitValue());
            assertEquals(0, stub.getPriority(1));
        }
        finally
        {
            process.destroyForcibly();
        }
    }
}
