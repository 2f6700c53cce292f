/*
 * Wraps an arbitrary object and forwards number, flag and label setters to one static strategy
 * that the static initializer picks once, when the class loads, from the running SDK level. On
 * levels below ICE_CREAM_SANDWICH the strategy is BaseImpl, whose setters do nothing. From
 * ICE_CREAM_SANDWICH up the calls reach NodeInfoApi14, and the JELLY_BEAN strategy inherits that
 * behaviour unchanged. Equality and hashing depend only on the wrapped object.
 */
package com.garridor.android.view.info;

import android.os.Build;

public class NodeInfoWrapper
{
  private final Object mInfo;
  /**
   * Shared by every wrapper and assigned only in the static block, so it is set before any
   * constructor can run.
   */
  private static NodeInfoImpl sImpl;
  
  public NodeInfoWrapper(Object info) {
	this.mInfo=info;    
  }
  public Object getInfo(){
	return mInfo;  
  }
  public void setNumber(int number){
	sImpl.setNumber(mInfo, number);  
  }
  public void setFlag(boolean flag){
	sImpl.setFlag(mInfo, flag);  
  }
  public void setLabel(CharSequence label){
	sImpl.setLabel(mInfo, label);  
  }
  
  @Override
  public int hashCode(){
    // A null wrapped object hashes to 0, which matches equals treating two null-wrapping instances
    // as equal.
    return mInfo == null ? 0 : mInfo.hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null)
      return false;

    // This compares exact runtime classes, so an instance of a subclass never equals a plain
    // NodeInfoWrapper, even when both wrap the same object.
    if (getClass() != o.getClass())
      return false;

    NodeInfoWrapper other = (NodeInfoWrapper) o;
    if (mInfo == null) {
      if (other.mInfo != null)
        return false;
    } else if (!mInfo.equals(other.mInfo))
      return false;

    return true;
  }
  
  static {
    // The checks run from newest to oldest, so a JELLY_BEAN device gets ApiLevel16Impl and not the
    // ICE_CREAM_SANDWICH branch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      sImpl = new ApiLevel16Impl();
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
       sImpl = new ApiLevel14Impl();
    else
      sImpl = new BaseImpl();
  }
  
  /**
   * The fallback for old SDK levels: every setter silently ignores its arguments.
   */
  static class BaseImpl
  implements NodeInfoWrapper.NodeInfoImpl
  {
    @Override
    public void setNumber(Object info, int number) {  
    }
    @Override
    public void setLabel(Object info, CharSequence label) {  
    }
    @Override
    public void setFlag(Object info, boolean flag) {  
    }
  }
   
  static class ApiLevel14Impl
  extends NodeInfoWrapper.BaseImpl
  {
    @Override
    public void setNumber(Object info, int number) {  
      com.garridor.android.view.info.NodeInfoApi14.setNumber(info, number);
    }
    @Override
    public void setLabel(Object info, CharSequence label) {  
      com.garridor.android.view.info.NodeInfoApi14.setLabel(info, label);
    }
    @Override
    public void setFlag(Object info, boolean flag) {  
      com.garridor.android.view.info.NodeInfoApi14.setFlag(info, flag);
    }
  }
  
  /**
   * Declares no members, so on JELLY_BEAN and later it behaves exactly like ApiLevel14Impl.
   */
  static class ApiLevel16Impl
  extends NodeInfoWrapper.ApiLevel14Impl
  {
  }
  
  interface NodeInfoImpl {
	public void setNumber(Object info, int number);  
	public void setLabel(Object info, CharSequence label);  
	public void setFlag(Object info, boolean flag);  
  }
}
