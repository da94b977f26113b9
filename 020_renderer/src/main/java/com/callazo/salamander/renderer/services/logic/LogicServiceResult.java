/*
 * Holds the outcome of a logic render, always typed as LOGIC. It can hold an optional destination
 * file, the language it was made for, a control program descriptor, and separate lists of zn,
 * compile and property errors. Callers fill it in through the setters and query it with hasErrors.
 */
package com.callazo.salamander.renderer.services.logic;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.salamander.common.renderer.ControlProgramDescriptor;
import com.callazo.salamander.common.renderer.RenderError;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogicServiceResult extends ServiceResult {

    /**
     * The error lists start empty, so getters return a usable list unless a setter replaces one
     * with null.
     */
    private List<RenderError> znErrors = new ArrayList<>();
    private List<RenderError> compileErrors = new ArrayList<>();
    private List<RenderError> propertyErrors = new ArrayList<>();
    private LanguageInfo languageInfo;
    private ControlProgramDescriptor cp;

    public LogicServiceResult(LanguageInfo languageInfo) {
        super(Service.Type.LOGIC);
        this.languageInfo = languageInfo;
    }

    public LogicServiceResult(File destinationFile, LanguageInfo languageInfo){
        super(Service.Type.LOGIC, destinationFile);
        this.languageInfo = languageInfo;
    }

    public List<RenderError> getZnErrors() {
        return znErrors;
    }

    public void setZnErrors(List<RenderError> znErrors) {
        this.znErrors = znErrors;
    }

    public List<RenderError> getCompileErrors() {
        return compileErrors;
    }

    public void setCompileErrors(List<RenderError> compileErrors) {
        this.compileErrors = compileErrors;
    }


    public List<RenderError> getPropertyErrors() {
        return propertyErrors;
    }

    /**
     * hasErrors calls isEmpty on the compile and property lists, so those two must not be set to
     * null.
     */
    public void setPropertyErrors(List<RenderError> propertyErrors) {
        this.propertyErrors = propertyErrors;
    }

    public ControlProgramDescriptor getControlProgram() {
        return cp;
    }

    public void setControlProgram(ControlProgramDescriptor cp) {
        this.cp = cp;
    }

    /**
     * Zn errors are not counted; a result holding only one zn error returns false.
     */
    public boolean hasErrors(){
        return !compileErrors.isEmpty() || !propertyErrors.isEmpty();
    }
}
