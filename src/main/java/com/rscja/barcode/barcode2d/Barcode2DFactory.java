/*
 * Picks the barcode decoder singleton for this device. A keyboard-emulation decoder takes priority
 * when it is enabled. Otherwise the scan head's manufacturer string, reported by the hardware info
 * class, selects one vendor-specific decoder. The factory is an eagerly created singleton, and
 * each call stores its choice in the scanBarcode field before returning it.
 */
package com.rscja.barcode.barcode2d;

import android.content.Context;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.utility.LogUtility;
import com.zebra.adc.decoder.Barcode2DSHardwareInfo;

public class Barcode2DFactory {
    private static Barcode2DFactory barcode2dFactory = new Barcode2DFactory();
    BarcodeDecoder scanBarcode =null;
    String TAG = "Barcode2DFactory" ;
    Context context=null ;

    private Barcode2DFactory() {
    }
    public static Barcode2DFactory getInstance(){
        return barcode2dFactory ;
    }
    public BarcodeDecoder  getBarcodeDecoder(){

        // Keyboard emulation is checked first, so when it is enabled it is used whatever scan head
        // is fitted.
        if(KeyboardEmulator2DDecoder.isEnable()){
            LogUtility.myLogDebug(TAG,"当前调用键盘助手!");
            scanBarcode=KeyboardEmulator2DDecoder.getInstance();

        }else if(Barcode2DSHardwareInfo.getCurrentHardwareManufactor().equals("Zebra")){
            LogUtility.myLogDebug(TAG,"当前是斑马扫描头!");
            scanBarcode= Zebra2DSoftDecoder.getInstance();

        }else if(Barcode2DSHardwareInfo.getCurrentHardwareManufactor().equals("HONYWELL")){
            LogUtility.myLogDebug(TAG,"当前是霍尼扫描头!");
            scanBarcode= Honeywell2DSoftDecoder.getInstance();

        }else if(Barcode2DSHardwareInfo.getCurrentHardwareManufactor().equals("COASIA")){
            LogUtility.myLogDebug(TAG,"当前是擎亚扫描头!");
            scanBarcode= CoAsia2DSoftDecoder.getInstance();

        }else if(Barcode2DSHardwareInfo.getCurrentHardwareManufactor().equals("IDATA")){
            LogUtility.myLogDebug(TAG,"当前是Idata扫描头!");
            scanBarcode= Idata2DSoftDecoder.getInstance();

        }  else if(Barcode2DSHardwareInfo.getCurrentHardwareManufactor().equals("MOBYDATA")){
            LogUtility.myLogDebug(TAG,"当前是MOBYDATA扫描头!");
            scanBarcode= MobyDataDecoder.getInstance();

        }   else if(Barcode2DSHardwareInfo.getCurrentHardwareManufactor().equals("NEWLAND")){
            LogUtility.myLogDebug(TAG,"当前是新大陆扫描头!");
            scanBarcode= DL2DSoftDecoder.getInstance();

        }
        else {
            LogUtility.myLogDebug(TAG,"未知的扫描头型号!");
        }
        return scanBarcode ;
    }
}
