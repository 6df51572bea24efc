/*
 * Loads reader configuration profiles from an XML file into a queue and hands them out one at a
 * time while tracking progress. Initial fills the queue in two stages: the generic "templates"
 * entries first (each followed by a copy with voice recognition off, except for model sch-i400),
 * then the entries for the given model. getNextConfig drains the queue and advances a position,
 * which isSearchTemplatesFinished and getCurrentExecutionPercent compare against the counts
 * Initial recorded.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.XMLManager.uniMagConfigXMLManager;
import IDTech.MSR.uniMag.Common;

import com.zallatia.unimag.util.CommUtil;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConfigFromXMLFile {

    /**
     * Initial and addProfilesWithMicParam fill this queue and getNextConfig removes from its head,
     * so each profile is handed out once.
     */
    private AbstractQueue<StructConfigParameters> configParameters = new ConcurrentLinkedQueue<StructConfigParameters>();
    private int currentPermutationPosition = 0;
    private int totalPermutationCount = 0;
    private String modelNumber = null;
    /**
     * templatesStep counts all template profiles, including the copies without voice recognition,
     * and templatesStepWithVoiceRecognition counts only the originals; both mark where the
     * template part of the queue ends.
     */
    private int templatesStep = 0;
    private int templatesStepWithVoiceRecognition = 0;

    /**
     * Returns true without loading anything when the file is missing, which leaves the profile
     * count at 0, and returns false only when the file yields no profiles. strModelNumber must be
     * non-null because it is lowercased; it is not stored, so isSearchTemplatesFinished depends on
     * setModelNumber instead.
     */
    public boolean Initial(String strAutoConfigFileName, String strModelNumber) {
        if (!Common.isFileExist(strAutoConfigFileName)) {
            return true;
        }

        boolean bRet;
        // The do/while(false) exists only to give the empty-result check a break target.
        do {
            uniMagConfigXMLManager xmlManager = new uniMagConfigXMLManager();
            xmlManager.setPathFileName(strAutoConfigFileName);

            bRet = true;
            strModelNumber = strModelNumber.toLowerCase();

            configParameters.clear();
            xmlManager.ReadXMLCfgByModel("templates", null, configParameters);
            // sch-i400 gets no extra profiles without voice recognition
            if (strModelNumber.compareToIgnoreCase("sch-i400") != 0) {
                addProfilesWithMicParam();
            } else {
                templatesStepWithVoiceRecognition = configParameters.size();
                templatesStep = templatesStepWithVoiceRecognition;
            }
            int templatesCount = configParameters.size();

            CommUtil.WriteCleanLogIntoFile("===== Summary of profiles count =====");
            CommUtil.WriteCleanLogIntoFile("No.1 stage " + templatesCount + " templates profiles.");

            // Model profiles are appended after the templates, so they are handed out only once
            // every template has been tried.
            xmlManager.ReadXMLCfgByModel(strModelNumber, null, configParameters);
            CommUtil.WriteCleanLogIntoFile("No.2 stage " + (configParameters.size() - templatesCount) + " XML manufacture profiles.");

            totalPermutationCount = configParameters.size();
            if (totalPermutationCount <= 0) {
                bRet = false;
                break;
            }
        } while (false);
        return bRet;
    }

    /**
     * Drains the queue into a list, then re-queues the originals followed by a clone of each with
     * voice recognition set to 0. With 5 templates the queue ends with 10 entries,
     * templatesStepWithVoiceRecognition is 5 and templatesStep is 10. This must run before the
     * model profiles are read, because it duplicates everything already queued.
     */
    private void addProfilesWithMicParam() {
        List<StructConfigParameters> profilesWithMic = new ArrayList<StructConfigParameters>();
        StructConfigParameters templateConfig = null;
        while (true) {
            templateConfig = configParameters.poll();
            if (templateConfig == null) {
                break;
            }
            profilesWithMic.add(templateConfig);
        }

        int profilesWithMicCount = profilesWithMic.size();

        for (int iIndex = 0; iIndex < profilesWithMicCount; iIndex++) {
            StructConfigParameters configWithMic = profilesWithMic.get(iIndex);
            configParameters.add(configWithMic);
        }

        templatesStepWithVoiceRecognition = profilesWithMicCount;
        for (int iIndex = 0; iIndex < profilesWithMicCount; iIndex++) {
            StructConfigParameters configAfterMic = profilesWithMic.get(iIndex).clone();
            configAfterMic.setUseVoiceRecognition((short) 0);
            configParameters.add(configAfterMic);
        }

        templatesStep = configParameters.size();
    }

    public boolean isSearchTemplatesFinished() {
        if (isSearchTemplatesWithVoiceRecognitionFinished()) {
            return true;
        }
        // getNextConfig increments the position before polling, so the position equals
        // templatesStep + 1 on the call that hands out the first model profile. The check is an
        // equality, so it is true only at that one position.
        return currentPermutationPosition == templatesStep + 1;
    }

    /**
     * For sch-i400 no copies are added, so the template part ends after the originals; this holds
     * only if setModelNumber was given that model.
     */
    private boolean isSearchTemplatesWithVoiceRecognitionFinished() {
        if (currentPermutationPosition == templatesStepWithVoiceRecognition + 1) {
            if (modelNumber != null && modelNumber.compareToIgnoreCase("sch-i400") == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public void setModelNumber(String strValue) {
        modelNumber = strValue;
    }

    public int getProfileCount() {
        return totalPermutationCount;
    }

    /**
     * Maps progress onto the first half of the scale as 50 * position / total, so 3 of 20 profiles
     * gives 7. A zero result is raised to 1 and results of 100 or more are capped at 99; with no
     * profiles the result is 0.
     */
    public int getCurrentExecutionPercent() {
        int iResult = 0;
        if (0 != totalPermutationCount) {
            iResult = 50 * currentPermutationPosition / totalPermutationCount;
            if (0 == iResult) {
                iResult = 1;
            } else if (iResult >= 100) {
                iResult = 99;
            }
        }

        return iResult;
    }

    /**
     * The position advances even when the queue is empty, and in that case the method returns
     * null.
     */
    public StructConfigParameters getNextConfig() {
        currentPermutationPosition = currentPermutationPosition + 1;
        StructConfigParameters config = configParameters.poll();
        return config;
    }
}
