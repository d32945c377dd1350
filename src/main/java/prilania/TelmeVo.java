package prilania;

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

/**
 * This class manages the advanced file prioritization
 */
public class TelmeVo
{
    /**
     * prios is the user ordering per file, where 0 means nothing left to do; it is the caller's
     * array, not a copy, so Manage's changes show there. prio holds the values actually sent to
     * the webui.
     */
    int prios[];
    int prio[];
    int numFiles;
    String hash;
    private String username;
    private String password;
    private String ip;
    private String port;
    
    /**
     * These are refilled by getFileList in webui order, so position i matches file index f=i in
     * setprio requests.
     */
    Vector<String> fileNames = new Vector<String>();
    Vector<Integer> fileSize = new Vector<Integer>();
    Vector<Integer> downloaded = new Vector<Integer>();

    /**
     * These are the files now at priority 3; each setRealPriorities call replaces this array.
     */
    private Integer[] currentFileIndices;
    
    /**
     * Resets the real, actual priorities of all of the files to 0
     */
    public void resetRealPriorities()
    {
        // prio must already be allocated with the length of prios, as Start does.
        for(int i=0;i<prios.length;i++)
        {
            prio[i] = 0;
        }
    }
    
    /**
     * Sets the files with the lowest nonzero user priority to priority 3
     * and remembers their indices as the current files
     */
    public void setRealPriorities()
    {
        Vector<Integer> indices = new Vector<Integer>();
        // Example: prios {0,2,1,1} starts from min 2 at index 1, then finds min 1, giving indices
        // {2,3} and prio {0,0,3,3}.
        int minIndex = 0;
        int min = prios[minIndex];
        if(prios[minIndex] == 0)
        {
            for(int i=1;i<prios.length;i++)
            {
                if(prios[i] == 0)
                    continue;
                else
                {
                    minIndex = i;
                    min = prios[i];
                    break;
                }
            }
        }
        for(int i=0;i<prios.length;i++)
        {
            if(prios[i] == 0)
                continue;
            else if(prios[i] < min)
            {
                minIndex = i;
                min = prios[i];
            }
            else
                continue;
        }
        // Every file sharing the lowest value gets priority 3, so tied files download together.
        for(int i=0;i<prios.length;i++)
        {
            if(prios[i] == min)
                indices.add(i);
        }
        Integer[] ind = new Integer[indices.size()];
        for(int i=0;i<indices.size();i++)
        {
            ind[i] = indices.get(i);
        }
        for(Integer i:ind)
        {
            // This only writes 3s, so callers reset prio first to drop earlier picks back to 0.
            prio[i] = 3;
        }
        currentFileIndices = ind;
    }
    
    /**
     * Sets the username and password for this object to make connections to uTorrent's webui
     * @param username The username
     * @param password The password
     */
    public void setUserPass(String username,String password)
    {
        this.username = username;
        this.password = password;
    }

    /**
     * Sets the IP address and port of uTorrent's webui
     * @param ip IP address
     * @param port Port address
     */
    public void setConnection(String ip,String port)
    {
        this.ip = ip;
        this.port = port;
    }

    
    /**
     * Assigns the values for hash, priority array, and total number of files for this torrent
     * @param hash Hash of the torrent
     * @param prios The priority array of the files
     */
    public TelmeVo(String hash,int[] prios)
    {
        this.hash = hash;
        this.prios = prios;
        this.numFiles = prios.length;
    }
    
    /**
     * Begins the file prioritization operation by initializing the priority
     * array of files, and starting a new Initialize thread
     */
    public void Start()
    {
        // prio is built before the thread starts, because Initialize reads it for the first
        // setprio requests.
        this.prio = new int[this.numFiles];
        this.resetRealPriorities();
        setRealPriorities();
        new Initialize().start();
    }
    
    /**
     * Sets the initial priorities of files under this hash, and starts the manage thread
     */
    class Initialize extends Thread
    {
        public void run()
        {
            String userPassword = username + ":" + password;
            // The HTTP Basic credentials are base64 of "username:password".
            String encoding = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());

            URL url;
            for(int i=0;i<prios.length;i++)
            {
                try {
                    //"http://ip:port/gui/?action=setprio&hash=...&p=...&f=...";
                    String urlStr = "http://" + ip + ":" + port + "/gui/?action=setprio&hash=" + hash + "&p=" + prio[i] + "&f=" + i;
                    url = new URL(urlStr);
                    URLConnection uc = url.openConnection();
                    uc.setRequestProperty ("Authorization", "Basic " + encoding);
                    InputStreamReader isr = new InputStreamReader(uc.getInputStream());
                    BufferedReader br = new BufferedReader(isr);
                    // Only the first response line is read; the rest of the body is discarded.
                    br.readLine();
                    br.close();
                } catch (IOException ex) {
                    // A failed request is logged, and the remaining files are still sent.
                    Logger.getLogger(TelmeVo.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
            // Polling starts only after every initial request has been attempted.
            new Manage().start();
        }
    }
    
    /**
     * Gets the list of files under the hash
     * @param user Username
     * @param pass Password
     * @param urlStr URL of the file
     * @throws MalformedURLException
     * @throws IOException
     */
    public void getFileList(String user, String pass, String urlStr) throws MalformedURLException, IOException
    {
        try {
            String userPassword = user + ":" + pass;
            String encoding = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());

            URL url;
            url = new URL(urlStr);
            URLConnection uc = url.openConnection();

            uc.setRequestProperty("Authorization", "Basic " + encoding);
            InputStreamReader isr = new InputStreamReader(uc.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            String buf;
            StringBuffer sb = new StringBuffer();
            while ((buf = br.readLine()) != null) {
                sb.append(buf);
            }
            String out = sb.toString();

            JSONObject json = new JSONObject(out);

            // The file list is taken from position 1 of the first value, and each entry is read as
            // name, size, downloaded.
            JSONArray ja = json.toJSONArray(json.names());
            JSONArray jaf = ja.getJSONArray(0).getJSONArray(1);
            // The lists are cleared before refilling so entries from an earlier poll cannot shift
            // indices.
            fileNames.clear();
            fileSize.clear();
            downloaded.clear();
            for(int i=0;i<jaf.length();i++)
            {
                fileNames.add(jaf.getJSONArray(i).getString(0));
                fileSize.add(jaf.getJSONArray(i).getInt(1));
                downloaded.add(jaf.getJSONArray(i).getInt(2));
            }
        } catch (JSONException ex) {
            Logger.getLogger(PrilaNiaView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * A thread which manages the priorities. Priorities are set initially and are
     * changed every 10 seconds after checking if a file is complete. If no more files
     * are left, it quits and exits the application
     */
    class Manage extends Thread
    {
        public void run()
        {
            while(true)
            {
                try {
                    String urlStr;
                    checkLoop:
                    while(true)
                    {
                        //check if the current files are completed
                        urlStr = "http://" + ip + ":" + port + "/gui/?action=getfiles&hash=" + hash;
                        getFileList(username, password, urlStr);
                        // The array is read once when the loop begins, so replacing
                        // currentFileIndices inside does not change this pass.
                        for (Integer currentFileIndex : currentFileIndices)
                        {
                            int size = fileSize.get(currentFileIndex);
                            int comp = downloaded.get(currentFileIndex);
                            if(size==comp)
                            {
                                // Clearing the user priority marks the file done and removes it
                                // from the next minimum search.
                                prios[currentFileIndex] = 0;

                                //if no file has a remaining priority, quit
                                resetRealPriorities();
                                setRealPriorities();
                                // The process exits only when every user priority is zero.
                                boolean alldone = true;
                                for(int j=0;j<prio.length;j++)
                                {   
                                    if(prios[j]!=0)
                                        alldone = false;
                                }
                                if(alldone)
                                    break checkLoop;

                                //set prios
                                String userPassword = username + ":" + password;
                                String encoding = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());

                                URL seturl;
                                // All files are resent, not just changed ones, so the webui
                                // matches prio.
                                for(int i=0;i<prios.length;i++)
                                {
                                    try {
                                        //"http://ip:port/gui/?action=setprio&hash=...&p=...&f=...";
                                        String urlStr1 = "http://" + ip + ":" + port + "/gui/?action=setprio&hash=" + hash + "&p=" + prio[i] + "&f=" + i;
                                        seturl = new URL(urlStr1);
                                        URLConnection uc = seturl.openConnection();
                                        uc.setRequestProperty ("Authorization", "Basic " + encoding);
                                        InputStreamReader isr = new InputStreamReader(uc.getInputStream());
                                        BufferedReader br = new BufferedReader(isr);
                                        br.readLine();
                                        br.close();
                                    } catch (IOException ex) {
                                        Logger.getLogger(TelmeVo.class.getName()).log(Level.SEVERE, null, ex);
                                    }

                                }
                            }
                        }
                        // The file list is polled every 10 seconds.
                        Thread.sleep(10000);
                    }
                } catch (MalformedURLException ex) {
                    // Errors are logged and polling restarts; System.exit is reached only through
                    // break checkLoop.
                    Logger.getLogger(TelmeVo.class.getName()).log(Level.SEVERE, null, ex);
                    continue;
                } catch (IOException ex) {
                    Logger.getLogger(TelmeVo.class.getName()).log(Level.SEVERE, null, ex);
                    continue;
                } catch (InterruptedException ex) {
                    Logger.getLogger(TelmeVo.class.getName()).log(Level.SEVERE, null, ex);
                    continue;
                }
                // This ends the whole process once all files are done.
                System.exit(0);
                return;
            }
        }
    }
}
