/*
 * Deep-copies an ArrayList by Java-serializing it into memory and reading it back, so the elements
 * and everything they reference must be Serializable. Any failure is printed and rethrown as
 * IllegalArgumentException.
 */
package com.evvinex.zhjs.itang_libs.arraydispose;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ArrayDispose {
    //ArrayList深度复制
    public static <E> ArrayList<E> deepCopyArray(ArrayList<E> src){
        try{
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(src);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            ObjectInputStream in = new ObjectInputStream(byteIn);
            // This cast is unchecked, so the element type is not verified at runtime.
            return (ArrayList<E>) in.readObject();
        }catch (Exception e){
            e.printStackTrace();
            throw new IllegalArgumentException("list cannot be deep-copied", e);
        }

    }
}
