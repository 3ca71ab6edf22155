/*
 * Keeps the in-memory lists of IP cameras and DVRs, finds entries by list position, database id,
 * IP or MAC, and sorts them. Both lists are static, so every instance reads and changes the same
 * entries; the Context constructor hands both lists to an IPCamDatabase and calls
 * initiateIPCamPool. Add, update and remove call the database first and touch a list only when
 * that call succeeds. List position (the "serial number" taken by the index methods) and database
 * id are separate keys: ids come from the database row, while positions shift with every removal
 * or sort.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import android.content.Context;
import android.util.Log;

import com.bridanix.Bridanix_Camera_Viewer.DatabaseManager.IPCamDatabase;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeSite;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class IPCamPool {
    private final static String TAG = "IPCamPool";
    /**
     * Static, so it is shared by all IPCamPool instances and by the IPCamDatabase built in the
     * constructor; sorting reassigns this field to a new list object.
     */
    private static ArrayList<IPCamController> mIPCamPoolList = new ArrayList<IPCamController>();
    private static ArrayList<DvrController> mDvrPoolList = new ArrayList<DvrController>();
    /**
     * Set only by the Context constructor; with the no-arg constructor it stays null, so the add,
     * update and remove methods would throw NullPointerException when they call it.
     */
    private IPCamDatabase mIPCamDatabase;
    private Context mContext;

    /**
     * Private, so outside callers pass 0, 1 or 2 directly to sortIPCam and sortDvr.
     */
    private final static int MODE_SORT_BY_IP = 0;
    private final static int MODE_SORT_BY_NAME = 1;
    private final static int MODE_SORT_BY_STATUS = 2;

    public IPCamPool(){
    }

    /**
     * initiateIPCamPool is called before the constructor returns, with the same list objects that
     * the getters hand out.
     */
    public IPCamPool(Context context){
        mContext = context;
        mIPCamDatabase = new IPCamDatabase(mContext, mIPCamPoolList, mDvrPoolList);
        mIPCamDatabase.initiateIPCamPool();
    }

    public ArrayList<IPCamController> getIPCamList(){
        return mIPCamPoolList;
    }

    /**
     * Entry i of the array is the name of getIPCam(i); an empty pool gives an empty array.
     */
    public String[] getAllIpcamName(){
        String[] allName = new String[mIPCamPoolList.size()];
        for(int i = 0; i < mIPCamPoolList.size(); i++){
            allName[i]=mIPCamPoolList.get(i).getSite().getName();
        }
        return allName;
    }

    public ArrayList<DvrController> getDvrList(){
        return mDvrPoolList;
    }

    /**
     * Takes a list position, not a database id; an index outside 0..size-1 makes ArrayList.get
     * throw IndexOutOfBoundsException. getIPCamSnById turns an id into this position.
     */
    public IPCamController getIPCam(Integer ipCamSerialNumber){
        return mIPCamPoolList.get(ipCamSerialNumber);
    }

    /**
     * Linear search using equals, so the Integer id matches by value; returns the first match, or
     * null for a null id or no match.
     */
    public IPCamController getIPCamById(Integer id){
        IPCamController currentIPCam;
        if(id==null){
            return null;
        }
        for(int serialNumber=0; serialNumber<mIPCamPoolList.size();serialNumber++){
            currentIPCam = mIPCamPoolList.get(serialNumber);
            if (id.equals(currentIPCam.getSite().getId())){
                return currentIPCam;
            }
        }
        return null;
    }

    public NodeController getNodeByIp(String ip){
        if(ip==null)return null;

        int serialNumber;
        for(serialNumber=0;serialNumber<mIPCamPoolList.size();serialNumber++){
            IPCamController controller = mIPCamPoolList.get(serialNumber);
            LogUtil.e("Current: " + controller.getSite().getIp()+ " IP " +ip);
            if(controller.getSite().getIp().equals(ip)){
                return controller;
            }
        }
        for(serialNumber=0;serialNumber<mDvrPoolList.size();serialNumber++){
            DvrController currentDvr = mDvrPoolList.get(serialNumber);
            if (currentDvr.getSite().getIp().equals(ip)){
                return currentDvr;
            }
        }
        return null;
    }

    /**
     * Returns the current list position for a database id, or -1; the position no longer holds
     * after any removal or sort.
     */
    public int getIPCamSnById(Integer id){
        IPCamController currentIPCam;
        if(id==null){
            return -1;
        }
        for(int serialNumber=0; serialNumber<mIPCamPoolList.size();serialNumber++){
            currentIPCam = mIPCamPoolList.get(serialNumber);
            if(id.equals(currentIPCam.getSite().getId())){
                return serialNumber;
            }
        }
        return -1;
    }

    /**
     * A negative index returns null, but an index at or past the size still throws from
     * ArrayList.get.
     */
    public DvrController getDvr(Integer dvrSerialNumber){
        DvrController currentDvr;
        if(dvrSerialNumber>=0){
            currentDvr=mDvrPoolList.get(dvrSerialNumber);
        }else{
            currentDvr=null;
        }
        return currentDvr;
    }

    public DvrController getDvrById(Integer id){
        DvrController currentDvr;
        if(id==null){
            return null;
        }
        for(int serialNumber=0; serialNumber<mDvrPoolList.size();serialNumber++){
            currentDvr = mDvrPoolList.get(serialNumber);
            if (id.equals(currentDvr.getSite().getId())){
                return currentDvr;
            }
        }
        return null;
    }

    /**
     * DVR counterpart of getIPCamSnById: gives the position to use with getDvr, updateDvr and
     * removeDvr, or -1.
     */
    public int getDvrSnById(Integer id){
        DvrController currentDvr;
        if(id==null){
            return -1;
        }
        for(int serialNumber=0; serialNumber<mDvrPoolList.size();serialNumber++){
            currentDvr = mDvrPoolList.get(serialNumber);
            if (id.equals(currentDvr.getSite().getId())){
                return serialNumber;
            }
        }
        return -1;
    }

    public Integer getIpcamSize(){
        return mIPCamPoolList.size();
    }

    public Integer getDvrSize(){
        return mDvrPoolList.size();
    }

    /**
     * The database insert comes first, and a rowID of -1 marks failure and leaves the list
     * unchanged. On success the row id is written into the site before it is wrapped in a
     * controller, so getIPCamById can find it. Returns the result of ArrayList.add, which is true.
     */
    public Boolean addIPCam(NodeSite newIPCam){
        Boolean poolResult = false;
        Integer rowID = mIPCamDatabase.addIPCam(newIPCam);
        Log.i(TAG, "Add IPCamPool: " + rowID);
        if(rowID!=-1){
            newIPCam.setId(rowID);
            poolResult = mIPCamPoolList.add(new IPCamController(newIPCam));
        }else{
            Log.e(TAG, "Add IPCam to Database Failed");
        }
        return poolResult;
    }

    /**
     * DVRs are stored through the same addIPCam database call as cameras; only the in-memory list
     * differs.
     */
    public Boolean addDvr(NodeSite newDvr){
        Boolean poolResult = false;
        Integer rowID = mIPCamDatabase.addIPCam(newDvr);
        if(rowID!=-1){
            newDvr.setId(rowID);
            poolResult=mDvrPoolList.add(new DvrController(newDvr));
        }else{
            Log.e(TAG, "Add DVR to Database Failed");
        }
        return poolResult;
    }

    /**
     * The index is turned into the stored id before the database call, and that id is copied into
     * the new NodeSite so the replacement keeps the same row id. The controller object stays in
     * place and only its site is swapped. An out-of-range index throws before the database is
     * touched.
     */
    public Boolean updateIPCam(Integer updateIPCamNumber, NodeSite updateIPCamSiteInfo){
        Boolean databaseResult;
        Boolean poolResult = false;
        Integer updateIPCamID = mIPCamPoolList.get(updateIPCamNumber).getSite().getId();
        databaseResult =  mIPCamDatabase.updateIPCam(updateIPCamID,updateIPCamSiteInfo);
        if(databaseResult){
            updateIPCamSiteInfo.setId(updateIPCamID);
            mIPCamPoolList.get(updateIPCamNumber).setSite(updateIPCamSiteInfo);
            poolResult = true;
        }else{
            Log.e(TAG, "Add IPCam to Database Failed");
        }
        return poolResult;
    }

    /**
     * Same steps as updateIPCam, applied to the DVR list and still through the database's
     * updateIPCam.
     */
    public Boolean updateDvr(Integer updateDvrNumber, NodeSite updateDvrSiteInfo){
        Boolean databaseResult;
        Boolean poolResult = false;
        Integer updateDvrID = mDvrPoolList.get(updateDvrNumber).getSite().getId();
        databaseResult = mIPCamDatabase.updateIPCam(updateDvrID,updateDvrSiteInfo);
        if(databaseResult){
            updateDvrSiteInfo.setId(updateDvrID);
            mDvrPoolList.get(updateDvrNumber).setSite(updateDvrSiteInfo);
            poolResult = true;
        }else{
            Log.e(TAG, "Add DVR to Database Failed");
        }
        return poolResult;
    }

    public Boolean removeIPCam(Integer removeIPCam){
        Boolean poolResult, databaseResult;
        NodeController ipNode;
        // Logs the name, id and IP of every camera; this loop does not change the list.
        Iterator ipIterator = mIPCamPoolList.iterator();
        while(ipIterator.hasNext()){
            ipNode = (NodeController)ipIterator.next();
            LogUtil.i(TAG, "Name: " + ipNode.getSite().getName());
            LogUtil.i(TAG, "Id: " + ipNode.getSite().getId());
            LogUtil.i(TAG, "IP: " + ipNode.getSite().getIp());
        }
        // The position is resolved to a database id here; an out-of-range index throws before the
        // database is called.
        IPCamController removeIPCamController = mIPCamPoolList.get(removeIPCam);
        int removeIPCamId = removeIPCamController.getSite().getId();

        // The database row is removed first; if that fails, the list is left as it was and false
        // is returned.
        databaseResult = mIPCamDatabase.removeIPCam(removeIPCamId);
        if(databaseResult){
            // intValue() selects ArrayList.remove(int), which drops the element at that position;
            // passing the Integer itself would call remove(Object) and look for an element equal
            // to the Integer, finding none.
            if(mIPCamPoolList.remove(removeIPCam.intValue())!=null){
                poolResult = true;
            }else{
                poolResult = false;
            }
        }else{
            Log.e(TAG, "Remove IPCam "+removeIPCam+" from Database Failed");
            poolResult = false;
        }
        return poolResult;
    }

    /**
     * Empties the camera list in memory only; DVRs and database rows stay. Returns true when the
     * list had entries and false when it was already empty.
     */
    public Boolean removeAll(){
        return mIPCamPoolList.removeAll(mIPCamPoolList);
    }

    public Boolean removeDvr(Integer removeDvr){
        Boolean poolResult, databaseResult;
        NodeController dvrNode;
        Iterator dvrIterator = mDvrPoolList.iterator();
        while(dvrIterator.hasNext()) {
            dvrNode = (NodeController)dvrIterator.next();
            LogUtil.i(TAG, "Name: " + dvrNode.getSite().getName());
            LogUtil.i(TAG, "Id: " + dvrNode.getSite().getId());
            LogUtil.i(TAG, "IP: " + dvrNode.getSite().getIp());
        }
        DvrController removeDvrController = mDvrPoolList.get(removeDvr);
        int removeDvrId = removeDvrController.getSite().getId();

        // Removal uses the database's removeDvr, while adding and updating DVRs go through the
        // IPCam database calls.
        databaseResult = mIPCamDatabase.removeDvr(removeDvrId);
        if(databaseResult){
            if(mDvrPoolList.remove(removeDvr.intValue())!=null){
                poolResult=true;
            }else{
                poolResult=false;
            }
        }else{
            Log.e(TAG, "Remove Dvr "+removeDvr+" from Database Failed");
            poolResult=false;
        }
        return poolResult;
    }

    /**
     * Copies the list, points the static field at a new empty list, then fills it from the copy;
     * callers must call getIPCamList again to see the new order.
     */
    public void sortIPCam(int mode){
        ArrayList<IPCamController> oldIPCamPoolList = new ArrayList<>(mIPCamPoolList);
        mIPCamPoolList=new ArrayList<>();
        int totalIpcam = oldIPCamPoolList.size();
        int chooseIPCamSN;
        int candidateIPCamSN;
        int testIPCamSN;
        IPCamController candidateIPCam;
        IPCamController testIPCam;
        switch(mode){
            case MODE_SORT_BY_IP:
                // Selection sort: each pass scans the remaining entries for the smallest key,
                // appends it and removes it from the copy, O(n²). A later entry replaces the
                // candidate only when strictly smaller, so equal keys keep their earlier order.
                // Example with names b, a, c: pass one picks a and leaves b, c; then b; then c.
                // With an empty list the loop never runs, so get(0) is not reached.
                for(chooseIPCamSN = 0; chooseIPCamSN < totalIpcam ; chooseIPCamSN ++){
                    candidateIPCamSN = 0;
                    candidateIPCam = oldIPCamPoolList.get(0);
                    for(testIPCamSN = 1; testIPCamSN < oldIPCamPoolList.size(); testIPCamSN++){
                        testIPCam = oldIPCamPoolList.get(testIPCamSN);
                        if(IPAddressCompare(candidateIPCam.getSite().getIp(),testIPCam.getSite().getIp())>0){
                            candidateIPCamSN = testIPCamSN;
                            candidateIPCam = testIPCam;
                        }
                    }
                    mIPCamPoolList.add(candidateIPCam);
                    oldIPCamPoolList.remove(candidateIPCamSN);
                }
                break;
            case MODE_SORT_BY_NAME:
                for(chooseIPCamSN = 0; chooseIPCamSN < totalIpcam ; chooseIPCamSN ++){
                    candidateIPCamSN = 0;
                    candidateIPCam = oldIPCamPoolList.get(0);
                    for(testIPCamSN = 1; testIPCamSN < oldIPCamPoolList.size(); testIPCamSN++){
                        testIPCam = oldIPCamPoolList.get(testIPCamSN);
                        // String.compareTo is case-sensitive, so every uppercase initial sorts
                        // before lowercase ones ("Zed" before "abc").
                        if(candidateIPCam.getSite().getName().compareTo(testIPCam.getSite().getName())>0){
                            candidateIPCamSN = testIPCamSN;
                            candidateIPCam = testIPCam;
                        }
                    }
                    mIPCamPoolList.add(candidateIPCam);
                    oldIPCamPoolList.remove(candidateIPCamSN);
                }
                break;
            // Three passes keep the existing relative order within each group: online first, then
            // loading, then cameras that are neither.
            case MODE_SORT_BY_STATUS:
                int currentIPCamSN;
                IPCamController currentIPCam;
                for(currentIPCamSN=0;currentIPCamSN<oldIPCamPoolList.size();currentIPCamSN++){
                    currentIPCam = oldIPCamPoolList.get(currentIPCamSN);
                    if(currentIPCam.getState().isOnline()){
                        mIPCamPoolList.add(currentIPCam);
                    }
                }
                for(currentIPCamSN=0;currentIPCamSN<oldIPCamPoolList.size();currentIPCamSN++){
                    currentIPCam = oldIPCamPoolList.get(currentIPCamSN);
                    if(currentIPCam.getState().isLoading()){
                        mIPCamPoolList.add(currentIPCam);
                    }
                }
                for(currentIPCamSN=0;currentIPCamSN<oldIPCamPoolList.size();currentIPCamSN++){
                    currentIPCam = oldIPCamPoolList.get(currentIPCamSN);
                    if((currentIPCam.getState().isOnline()==false)&&
                            (currentIPCam.getState().isLoading()==false)){
                        mIPCamPoolList.add(currentIPCam);
                    }
                }
                break;
            // An unknown mode restores the copied list, so the order is unchanged, though the
            // field now holds the copy.
            default:
                Log.e(TAG, "Unknown Sorting Mode: "+Integer.toString(mode));
                mIPCamPoolList=oldIPCamPoolList;
        }
    }

    /**
     * Same selection-sort approach as sortIPCam, applied to DVRs, with more status groups in the
     * status mode.
     */
    public void sortDvr(int mode){
        // Works on a copy, as sortIPCam does, so a list handed out earlier keeps its entries.
        ArrayList<DvrController> oldDvrPoolList = new ArrayList<>(mDvrPoolList);
        mDvrPoolList = new ArrayList<>();
        int totalDvr = oldDvrPoolList.size();
        int chooseDvrSN;
        int candidateDvrSN;
        int testDvrSN;
        DvrController candidateDvr;
        DvrController testDvr;
        switch(mode){
            case MODE_SORT_BY_IP:
                for(chooseDvrSN = 0; chooseDvrSN < totalDvr ; chooseDvrSN ++){
                    candidateDvrSN = 0;
                    candidateDvr = oldDvrPoolList.get(0);
                    for(testDvrSN = 1; testDvrSN < oldDvrPoolList.size(); testDvrSN++){
                        testDvr = oldDvrPoolList.get(testDvrSN);
                        if(IPAddressCompare(candidateDvr.getSite().getIp(),testDvr.getSite().getIp())>0){
                            candidateDvrSN = testDvrSN;
                            candidateDvr = testDvr;
                        }
                    }
                    mDvrPoolList.add(candidateDvr);
                    oldDvrPoolList.remove(candidateDvrSN);
                }
                break;
            case MODE_SORT_BY_NAME:
                for(chooseDvrSN = 0; chooseDvrSN < totalDvr ; chooseDvrSN ++){
                    candidateDvrSN = 0;
                    candidateDvr = oldDvrPoolList.get(0);
                    for(testDvrSN = 1; testDvrSN < oldDvrPoolList.size(); testDvrSN++){
                        testDvr = oldDvrPoolList.get(testDvrSN);
                        if(candidateDvr.getSite().getName().compareTo(testDvr.getSite().getName())>0){
                            candidateDvrSN = testDvrSN;
                            candidateDvr = testDvr;
                        }
                    }
                    mDvrPoolList.add(candidateDvr);
                    oldDvrPoolList.remove(candidateDvrSN);
                }
                break;
            case MODE_SORT_BY_STATUS:
                int currentDvrSN;
                DvrController currentDvr;
                for(currentDvrSN=0;currentDvrSN<oldDvrPoolList.size();currentDvrSN++){
                    currentDvr = oldDvrPoolList.get(currentDvrSN);
                    if(currentDvr.getState().isOnline()){
                        mDvrPoolList.add(currentDvr);
                    }
                }
                for(currentDvrSN=0;currentDvrSN<oldDvrPoolList.size();currentDvrSN++){
                    currentDvr = oldDvrPoolList.get(currentDvrSN);
                    if(currentDvr.getState().isLoading()){
                        mDvrPoolList.add(currentDvr);
                    }
                }
                // Bad-account and bad-position DVRs follow online and loading ones, then offline
                // DVRs, and last those in none of these states.
                for(currentDvrSN=0;currentDvrSN<oldDvrPoolList.size();currentDvrSN++){
                    currentDvr = oldDvrPoolList.get(currentDvrSN);
                    if(currentDvr.getState().isBadAccount()){
                        mDvrPoolList.add(currentDvr);
                    }
                }
                for(currentDvrSN=0;currentDvrSN<oldDvrPoolList.size();currentDvrSN++){
                    currentDvr = oldDvrPoolList.get(currentDvrSN);
                    if(currentDvr.getState().isBadPosition()){
                        mDvrPoolList.add(currentDvr);
                    }
                }
                for(currentDvrSN=0;currentDvrSN<oldDvrPoolList.size();currentDvrSN++){
                    currentDvr = oldDvrPoolList.get(currentDvrSN);
                    if(currentDvr.getState().isOffline()){
                        mDvrPoolList.add(currentDvr);
                    }
                }
                // Picks up DVRs that no earlier pass placed, using contains, which compares with
                // equals; without this pass they would be missing from the new list.
                for(currentDvrSN=0;currentDvrSN<oldDvrPoolList.size();currentDvrSN++){
                    currentDvr = oldDvrPoolList.get(currentDvrSN);
                    if(!mDvrPoolList.contains(currentDvr)){
                        mDvrPoolList.add(currentDvr);
                    }
                }
                break;
            default:
                Log.e(TAG, "Unknown Sorting Mode: "+Integer.toString(mode));
                mDvrPoolList = oldDvrPoolList;
        }
    }

    /**
     * Cameras match the MAC ignoring letter case, DVRs only with exact case, so "AA:BB" finds a
     * camera stored as "aa:bb" but not such a DVR. Cameras are searched first.
     */
    public NodeController getNodeByMac(String mac){
        if(mac==null){
            return null;
        }
        int serialNumber;
        for(serialNumber=0; serialNumber<mIPCamPoolList.size();serialNumber++){
            IPCamController controller = mIPCamPoolList.get(serialNumber);
            if(controller.getSite().getMac().equalsIgnoreCase(mac)){
                return controller;
            }
        }
        for(serialNumber=0; serialNumber<mDvrPoolList.size();serialNumber++){
            DvrController currentDvr = mDvrPoolList.get(serialNumber);
            if (currentDvr.getSite().getMac().equals(mac)){
                return currentDvr;
            }
        }
        return null;
    }

    // Compares dotted addresses part by part, numerically where possible, otherwise as text;
    // if all shared parts are equal, the address with fewer parts sorts first.
    private int IPAddressCompare(String ipAddress_1,String ipAddress_2){
        int result = 0;
        // split takes a regular expression, so the dot is escaped; an unescaped "." would match
        // every character.
        String[] address_1 = ipAddress_1.split("\\.");
        String[] address_2 = ipAddress_2.split("\\.");
        int minLength,diff;
        // Holds the result for when every shared part is equal: the shorter address first,
        // 0 for the same length, otherwise 1.
        if(address_1.length<address_2.length){
            minLength = address_1.length;
            result = -1;
        }else{
            minLength = address_2.length;
            result = address_1.length==address_2.length ? 0 : 1;
        }
        for(int i = 0;i<minLength;i++){
            try {
                int num_1 = Integer.valueOf(address_1[i]);
                int num_2 = Integer.valueOf(address_2[i]);
                diff = num_1 - num_2;
                if(diff!=0){
                    return diff;
                }
            }catch(NumberFormatException nfe){
                if(address_1[i].compareTo(address_2[i])!=0){
                    return address_1[i].compareTo(address_2[i]);
                }
            }
        }
        return result;
    }
}
