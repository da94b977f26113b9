package com.callazo.logicbuilder.foundation.secure;

import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.CurrentControlProgramContainer;

/**
 *  Provides security information about secure microblocks and the current control program.
 *  The helper must be registered by the providing of an object which implements SecureMicroblockMessenger.
 *
 */
public enum SecureMicroblockHelper {
  INSTANCE;


  private SecureMicroblockMessenger messenger;
  private CurrentControlProgramContainer container;

  public void setMessenger(SecureMicroblockMessenger messenger) {
    this.messenger = messenger;
  }

  /**
   * Delegates to the registered messenger, so setMessenger must have been called before this.
   */
  public boolean turnSecurityOff(){
    return messenger.turnSecurityOff();
  }

  /**
   * Requires a registered container with a current program. Only a secure program gets its format
   * version raised; a non-secure one is left as it is.
   */
  public void securityChanged(){
    ControlProgram cp = container.getCurrentControlProgram();
    if( cp.isSecure() ){
      cp.setFormatVersion( FormatVersion.WithPermissions );
    }
  }

  public void setCurrentControlProgramContainer(CurrentControlProgramContainer container) {
    this.container = container;
  }

  /**
   * False when there is no current control program; otherwise ownership is decided by the
   * program's marker.
   */
  public boolean isControlProgramOwner(){
    ControlProgram cp = container.getCurrentControlProgram();
    return cp != null && ( Manager.isOwner(cp.getMarker())  );
  }
}
