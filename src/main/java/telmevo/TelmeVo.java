/*
 * Drives a remote web interface holding the files under one hash so that only the files with the
 * lowest non-zero user priority download at a time. Callers set credentials and address with
 * setUserPass and setConnection, then call Start, which computes the priorities to send and
 * launches Initialize. Initialize sends a setprio request for each file and then starts Manage.
 * Manage polls the getfiles list every ten seconds and zeroes the user priority of each finished
 * current file. It then recomputes and resends the priorities, and exits the process with status 0
 * once no user priority is above zero.
 */
package telmevo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelmeVo
{ 
    /**
     * User-chosen priority per file, indexed like the server's file list; 0 marks a file as
     * finished or excluded, and Manage writes 0 here when a file completes.
     */
    int[] prios;
    /**
     * Priorities actually sent to the server: 3 for the current files, 0 otherwise; allocated in
     * Start with the same length as prios.
     */
    int[] prio;
    int numFiles;
    String hash;
    
    private String username;
    private String password;
    private String ip;
    private String port;
    private Vector<String> fileNames = new Vector<String>();
    private Vector<Integer> fileSize = new Vector<Integer>();
    private Vector<Integer> downloaded = new Vector<Integer>();
    
    /**
     * Indices given priority 3 by the last setRealPriorities call; Manage checks only these files
     * for completion.
     */
    private Integer[] currentFileIndices;
    
    public void resetRealPriorities()
    {
        // Clears every sent priority so the next setRealPriorities call leaves only the new
        // minimum group at 3; prio must already be allocated by Start.
        for (int i = 0; i < prios.length; i++)
            prio[i] = 0;
    }
    
    // Gives priority 3 to every file sharing the lowest non-zero user priority
    public void setRealPriorities()
    {
        Vector<Integer> indices = new Vector<Integer>();
        int minIndex = 0;
        int min = prios[minIndex];
        // If the first entry is 0, min is seeded from the first non-zero entry; if all entries are
        // 0, min stays 0 and the match loop below selects every file. An empty prios array throws
        // at the read above.
        if (prios[minIndex] == 0) 
        {
            for (int i = 1; i < prios.length; i++)
                if (prios[i] != 0)
                {
                    minIndex = i;
                    min = prios[i];
                    break;
                }
        }
        // For prios {0,2,1,1} the seed is index 1 with min 2, this loop lowers min to 1 at index
        // 2, and the next loop collects indices 2 and 3.
        for (int i = 0; i < prios.length; i++) 
        {
            if (prios[i] != 0 && prios[i] < min) {
                minIndex = i;
                min = prios[i];
            }
        }
        for (int i = 0; i < prios.length; i++) 
        {
            if (prios[i] == min) 
            {
                indices.add(i);
            }
        }
        Integer[] ind = new Integer[indices.size()];
        for (int i = 0; i < indices.size(); i++)
            ind[i] = indices.get(i);
        for (Integer i : ind) {
            prio[i] = 3;
        }
        // Replaces the array reference rather than editing it, so a loop in Manage already
        // iterating the old array keeps its original indices.
        currentFileIndices = ind;
    }
    
    public void setUserPass(String username, String password)
    {
        this.username = username;
        this.password = password;
    }
    
    public void setConnection(String ip, String port)
    {
        this.ip = ip;
        this.port = port;
    }
    
    public TelmeVo(String hash, int[] prios)
    {
        this.hash = hash;
        // The array is stored by reference, so the zeroing done in Manage writes into the caller's
        // array.
        this.prios = prios;
        numFiles = prios.length;
     }
     
    /**
     * setUserPass and setConnection must run first, since both threads read username, password, ip
     * and port when building requests.
     */
    public void Start()
    {
        prio = new int[numFiles];
        resetRealPriorities();
        setRealPriorities();
        new Initialize().start();

    }
    
    class Initialize extends Thread {
        @Override
        public void run () {
            // Credentials go out as HTTP Basic authentication: username:password encoded in
            // Base64, using the platform default charset for the bytes.
            String userPassword = username + ":" + password;
            String encoding = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());
            
            for (int i = 0; i < prios.length; i++) {
                try {
                    // One setprio request per file index i, carrying prio[i] as p; only the first
                    // reply line is read, to complete the request.
                    String urlStr = "http://" + ip +":"+port+ "/gui/?action=setprio&hash=" + hash + "&p=" + prio[i] + "&f=" + i;
                    URL url = new URL(urlStr);
                    URLConnection uc = url.openConnection();
                    uc.setRequestProperty("Authorization", "Basic " + encoding);
                    InputStreamReader  isr = new InputStreamReader(uc.getInputStream());
                    BufferedReader br = new BufferedReader(isr);
                    br.readLine();
                    br.close();
                } catch (IOException ex) {
                    // Any failed request is logged and ends the whole process with a failure status.
                    Logger.getLogger(TelmeVo.class.getName()).log(Level.SEVERE, null, ex);
                    System.exit(1);
                }
            }
            // Polling starts only after every file's priority has been sent.
            new Manage().start();
        }
    }

    /**
     * Refills the three parallel lists from the server's reply; exceptions other than
     * JSONException reach the caller.
     */
    public void getFileList(String user, String pass, String urlStr) throws MalformedURLException, IOException {
        try {
            String userPassword = user + ":" + pass;
            String encoding = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());
            
            URL url = new URL(urlStr);
            URLConnection uc = url.openConnection();
            uc.setRequestProperty("Authorization", "Basic " + encoding);
            InputStreamReader   isr = new InputStreamReader(uc.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            String buf;
            StringBuffer sb = new StringBuffer();
            // Lines are joined without separators, which is enough to parse the body as one JSON
            // object.
            while ((buf = br.readLine()) != null) {
                sb.append(buf);
            }
            String out = sb.toString();
            
            JSONObject json = new JSONObject(out);
            // Takes the values of the object's members as an array, then element 1 of the first
            // value, as the list of file entries.
            JSONArray ja = json.toJSONArray(json.names());
            JSONArray jaf = ja.getJSONArray(0).getJSONArray(1);
            // A JSONException is logged: a failure before this point keeps the previous lists,
            // a later one leaves them partly filled.
            fileNames.clear();
            fileSize.clear();
            downloaded.clear();
            for (int i = 0; i < jaf.length(); i++) {
                // Each entry is an array whose positions 0, 1 and 2 fill fileNames, fileSize and
                // downloaded at the same index.
                fileNames.add(jaf.getJSONArray(i).getString(0));
                fileSize.add(jaf.getJSONArray(i).getInt(1));
                downloaded.add(jaf.getJSONArray(i).getInt(2));
            }
        } catch (JSONException ex) {
            Logger.getLogger(TelmeVo.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

class Manage extends Thread {
        @Override
        public void run()
        {
            while (true) {
                try {
                    polling:
                    while (true)
                    {
                        String url = "http://" + ip +":"+port+ "/gui/?action=getfiles&hash=" + hash;
                        getFileList(username, password, url);
                        // Iterates the array current when the loop began; the array that
                        // setRealPriorities swaps in is used from the next poll.
                        for (Integer i : currentFileIndices) 
                        {
                            // Position i in the fetched list is taken to be file i, the same index
                            // used in prios and in setprio's f parameter.
                            int size = fileSize.get(i);
                            int comp = downloaded.get(i);
                            // Example: with prios {0,2,1,1} and file 2 finished, prios becomes
                            // {0,2,0,1}, so file 3 alone gets priority 3 while file 1 waits until
                            // it is the lowest.
                            if (size == comp) {
                                prios[i] = 0;
                                resetRealPriorities();
                                setRealPriorities();
                                
                                boolean alldone = true;
                                for (int j = 0; j < prio.length; j++) {
                                    if (prios[j] != 0) {
                                            alldone = false;
                                    }
                                }
                                // With no user priority left above 0, polling stops and the
                                // process exits.
                                if (alldone) {
                                    break polling;
                                }
                                
                                // Every file's priority is resent, unchanged ones included,
                                // whenever a current file finishes.
                                String userPassword = username + ":" + password;
                                String encoding = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());
                                for (int j = 0; j < prios.length; j++) {
                                    try {
                                        String urlStr = "http://" + ip +":"+port+ "/gui/?action=setprio&hash=" + hash + "&p=" + prio[j] + "&f=" + j;
                                        URL seturl = new URL(urlStr);
                                        URLConnection uc = seturl.openConnection();
                                        uc.setRequestProperty("Authorization", "Basic " + encoding);
                                        InputStreamReader   isr = new InputStreamReader(uc.getInputStream());
                                        BufferedReader      br = new BufferedReader(isr);
                                        br.readLine();
                                        br.close();
                                    } catch (IOException ex) {
                                            Logger.getLogger(TelmeVo.class.getName()).log(Level.SEVERE, null, ex);
                                            System.exit(1);
                                    }
                                }
                                
                            }
                        }
                        Thread.sleep(10000);
                    }
                } catch (MalformedURLException ex) {
                    Logger.getLogger(TelmeVo.class.getName()).log(Level.SEVERE, null, ex);
                    // A malformed URL restarts polling at once, skipping the ten-second sleep.
                    continue;
                } catch (IOException ex) {
                    Logger.getLogger(TelmeVo.class.getName()).log(Level.SEVERE, null, ex);
                    System.exit(1);
                    continue;
                } catch (InterruptedException ex) {
                    Logger.getLogger(TelmeVo.class.getName()).log(Level.SEVERE, null, ex);
                    // An interrupted sleep also resumes polling immediately.
                    continue;
                }
                // Reached only through break polling, when every user priority is 0.
                System.exit(0);
                return;
            }
        }
    }
	
}
