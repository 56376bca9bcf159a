/*
 * Holds a compiled system as parallel arrays indexed by process number, where index i of
 * processNames and templateNames describes the same process, plus the integer variable names.
 */
package com.talvitec.model.system;

/**
 * A compiled system: its processes (name and template) and its integer variables.
 */
public class TalvitecSystem {
    private final String[] processNames;
    private final String[] templateNames;
    private final String[] variableNames;

    public TalvitecSystem(String[] processNames, String[] templateNames, String[] variableNames) {
        this.processNames = processNames;
        this.templateNames = templateNames;
        this.variableNames = variableNames;
    }

    public int getNumberOfProcesses() {
        // The count comes from processNames alone.
        return processNames.length;
    }

    public String getProcessName(int process) {
        return processNames[process];
    }

    public String getTemplateName(int process) {
        return templateNames[process];
    }

    public String[] getVariableNames() {
        // The stored array itself is returned, so changes made by the caller show in this system.
        return variableNames;
    }
}
