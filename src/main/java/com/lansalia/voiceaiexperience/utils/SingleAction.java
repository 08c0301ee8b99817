/*
 * Holds at most one current item of type T. doSingleAction hands the previous item to the
 * Singleable's reset, then records the new item and passes it to set, all under the object's lock.
 * An extra target object can be stored alongside the item.
 */
package com.lansalia.voiceaiexperience.utils;

public class SingleAction<T>{

    public SingleAction() {
    }

    public T single;
    public Object Targe;

    public T getSingle() {
        return single;
    }
    public void setSingle(T single) {
        this.single = single;
    }

    public Object getTarge() {
        return Targe;
    }

    public void setTarge(Object targe) {
        Targe = targe;
    }

    public synchronized void doSingleAction(T t , Singleable<T> Singler){

        if(t ==null || Singler ==null)
            return;

        // The first call has nothing to reset; passing the same object again resets it and then
        // sets it.
        if(this.single !=null)
            Singler.reset(this.single);
        this.single = t;
        Singler.set(t);
    }

    public synchronized void doSingleAction(T t , Singleable<T> Singler, Object target){

        setTarge(target);
        doSingleAction(t,Singler);
    }

}
