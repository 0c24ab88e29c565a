/*
 * Serializable set of account, streaming and usage-tracking values that SettingAccessHelper writes
 * and reads as one object. A new object starts with an empty account name and password, bitrate
 * 64, the instruction-view, first-run and first-play flags true, and the counter zero; the three
 * dates stay null until set.
 */
package com.brivitix.android.settings;

import java.io.Serializable;
import java.util.Date;

public class DidiomSettings implements Serializable {
	/**
	 * Changing this makes stored settings fail to deserialize, and SettingAccessHelper then
	 * replaces them with defaults.
	 */
	private static final long serialVersionUID = -5303945089171099410L;
	
	
	private String accountName = "";
	
	private String password = "";
	
	private int streamBitrate = 64;    
    
    private boolean showInstructionView = true;
    
    
    private boolean firstTimeRun = true;
    
    /**
     * Null until setFirstTimeRunDate is called.
     */
    private Date firstTimeRunDate;
    
    private Date firstTimeCounterDate;
    
    private long counter;
    
    private Date lastResetDate;
    
    private boolean isFirstTimePlay = true;
    
    
    

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getStreamBitrate() {
        return streamBitrate;
    }

    public void setStreamBitrate(int streamBitrate) {
        this.streamBitrate = streamBitrate;
    }

    public void setShowInstructionView(boolean showInstructionView) {
        this.showInstructionView = showInstructionView;
    }

    public boolean isShowInstructionView() {
        return showInstructionView;
    }

	public void setFirstTimeRun(boolean firstTimeRun) {
		this.firstTimeRun = firstTimeRun;
	}

	public boolean isFirstTimeRun() {
		return firstTimeRun;
	}

	/**
	 * Takes no argument and stamps the current time; a second call overwrites the first.
	 */
	public void setFirstTimeRunDate() {
		this.firstTimeRunDate =  new Date();
	}

	public Date getFirstTimeRunDate() {
		return firstTimeRunDate;
	}

	public void setFirstTimeCounterDate(Date firstTimeCounterDate) {
		this.firstTimeCounterDate = firstTimeCounterDate;
	}

	public Date getFirstTimeCounterDate() {
		return firstTimeCounterDate;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public long getCounter() {
		return counter;
	}

	public void setLastResetDate(Date lastResetDate) {
		this.lastResetDate = lastResetDate;
	}

	public Date getLastResetDate() {
		return lastResetDate;
	}

	public void setFirstTimePlay(boolean isFirstTimePlay) {
		this.isFirstTimePlay = isFirstTimePlay;
	}

	public boolean isFirstTimePlay() {
		return isFirstTimePlay;
	}
  
    
}
