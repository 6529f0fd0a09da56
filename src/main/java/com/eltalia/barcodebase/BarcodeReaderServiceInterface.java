/*
 * Defines the Binder IPC contract for a barcode reader service and carries both ends of it: a Stub
 * that a service subclasses to receive calls, and a Proxy that a client uses to send them. A
 * client gets an implementation from asInterface. Each Proxy method writes the descriptor token
 * and its argument into a Parcel and sends it under a fixed integer code. It then reads back an
 * exception header, an int result and, for the object getters, the filled parameter object. On the
 * service side onTransact switches on the same code, checks the token, rebuilds the argument,
 * calls the abstract method and writes the reply in the order the Proxy reads it. The codes, the
 * descriptor string and each call's field order are shared by both ends and must change together.
 */
package com.eltalia.barcodebase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.eltalia.barcode.decoder.Decoders;
import com.eltalia.barcode.decoderparams.AustralianPostal;
import com.eltalia.barcode.decoderparams.Aztec;
import com.eltalia.barcode.decoderparams.Chinese2Of5;
import com.eltalia.barcode.decoderparams.Codabar;
import com.eltalia.barcode.decoderparams.Code11;
import com.eltalia.barcode.decoderparams.Code128;
import com.eltalia.barcode.decoderparams.Code39;
import com.eltalia.barcode.decoderparams.Code93;
import com.eltalia.barcode.decoderparams.Composite;
import com.eltalia.barcode.decoderparams.DataMatrix;
import com.eltalia.barcode.decoderparams.DutchPostal;
import com.eltalia.barcode.decoderparams.Ean13;
import com.eltalia.barcode.decoderparams.Ean8;
import com.eltalia.barcode.decoderparams.GS1128;
import com.eltalia.barcode.decoderparams.GS1DataBar14;
import com.eltalia.barcode.decoderparams.GS1DataBarExpanded;
import com.eltalia.barcode.decoderparams.GS1DataBarLimited;
import com.eltalia.barcode.decoderparams.ISBT128;
import com.eltalia.barcode.decoderparams.Industrial2Of5;
import com.eltalia.barcode.decoderparams.Interleaved2Of5;
import com.eltalia.barcode.decoderparams.JapanPostal;
import com.eltalia.barcode.decoderparams.Korean3Of5;
import com.eltalia.barcode.decoderparams.Matrix2Of5;
import com.eltalia.barcode.decoderparams.MaxiCode;
import com.eltalia.barcode.decoderparams.MicroPDF417;
import com.eltalia.barcode.decoderparams.MicroQR;
import com.eltalia.barcode.decoderparams.Msi;
import com.eltalia.barcode.decoderparams.NotificationParams;
import com.eltalia.barcode.decoderparams.PDF417;
import com.eltalia.barcode.decoderparams.QRCode;
import com.eltalia.barcode.decoderparams.ReaderOutputConfiguration;
import com.eltalia.barcode.decoderparams.TriopticCode39;
import com.eltalia.barcode.decoderparams.UKPostal;
import com.eltalia.barcode.decoderparams.UPUFICSPostal;
import com.eltalia.barcode.decoderparams.USPSPostal;
import com.eltalia.barcode.decoderparams.USPostal;
import com.eltalia.barcode.decoderparams.UccCoupon;
import com.eltalia.barcode.decoderparams.UpcA;
import com.eltalia.barcode.decoderparams.UpcE;
import com.eltalia.barcode.decoderparams.UpcE1;
import com.eltalia.barcode.decoderparams.UserPreference;

/**
 * Each object getter takes a caller-owned object and fills it, returning an int beside it; each
 * object setter sends one object and returns an int. The order of declarations here does not set
 * transaction codes. Those are integer literals repeated in onTransact and in Proxy, running from
 * 1 to 90, and a code changed on one side only sends calls to the wrong method.
 */
public interface BarcodeReaderServiceInterface extends IInterface
{
  /**
   * Code 15. The argument is an out parameter: the remote path overwrites it from the reply and
   * never sends its prior contents, so pass a non-null instance and read it after the call
   * returns.
   */
  public abstract int getAustralianPostal(AustralianPostal australianPostal)
    throws RemoteException;

  /**
   * Code 17; fills aztec in place and returns the service's int, which this layer passes through
   * without interpreting.
   */
  public abstract int getAztec(Aztec aztec)
    throws RemoteException;

  /**
   * Code 19; across processes the service fills a default-constructed Chinese2Of5 of its own, and
   * those values are then copied into this argument from the reply.
   */
  public abstract int getChinese2Of5(Chinese2Of5 chinese2Of5)
    throws RemoteException;

  /**
   * Code 21; the returned int and the filled object arrive in the same reply, the int first.
   */
  public abstract int getCodabar(Codabar codabar)
    throws RemoteException;

  /**
   * Code 23; a null argument fails inside the Proxy as soon as the reply carries an object, which
   * the Stub sends every time.
   */
  public abstract int getCode11(Code11 code11)
    throws RemoteException;

  /**
   * Code 25, the odd partner of setCode128 at 24.
   */
  public abstract int getCode128(Code128 code128)
    throws RemoteException;

  /**
   * Code 27; in-process, asInterface hands back the implementation itself, which then receives
   * this very object, so the fill-in-place contract holds without parceling too.
   */
  public abstract int getCode39(Code39 code39)
    throws RemoteException;

  /**
   * Code 29; fills code93 and returns the service's int.
   */
  public abstract int getCode93(Code93 code93)
    throws RemoteException;

  /**
   * Code 31; needs a non-null Composite whose fields are replaced by the service's values.
   */
  public abstract int getComposite(Composite composite)
    throws RemoteException;

  /**
   * Code 33; pairs with setDataMatrix at 32.
   */
  public abstract int getDataMatrix(DataMatrix dataMatrix)
    throws RemoteException;

  /**
   * Code 10, one of the low codes: below 13 the getters sit on even numbers and the setters on the
   * odd number just before.
   */
  public abstract int getDecoders(Decoders decoders)
    throws RemoteException;

  /**
   * Code 35; fills dutchPostal from the reply after the int result is read.
   */
  public abstract int getDutchPostal(DutchPostal dutchPostal)
    throws RemoteException;

  /**
   * Code 37; whatever ean13 holds before the call is never sent to the service.
   */
  public abstract int getEan13(Ean13 ean13)
    throws RemoteException;

  /**
   * Code 39; pairs with setEan8 at 38.
   */
  public abstract int getEan8(Ean8 ean8)
    throws RemoteException;

  /**
   * Code 41; the out parameter is filled only after the result int has been read from the reply.
   */
  public abstract int getGS1128(GS1128 gs1128)
    throws RemoteException;

  /**
   * Code 43; pairs with setGS1DataBar14 at 42 and fills gs1DataBar14 in place.
   */
  public abstract int getGS1DataBar14(GS1DataBar14 gs1DataBar14)
    throws RemoteException;

  /**
   * Code 45; the Expanded and Limited DataBar variants each have their own pair of codes, 44/45
   * and 46/47.
   */
  public abstract int getGS1DataBarExpanded(GS1DataBarExpanded gs1DataBarExpanded)
    throws RemoteException;

  /**
   * Code 47; fills gs1DataBarLimited and returns the service's int.
   */
  public abstract int getGS1DataBarLimited(GS1DataBarLimited gs1DataBarLimited)
    throws RemoteException;

  /**
   * Code 53; the pair 52/53 comes after Interleaved2Of5 at 50/51, which shows the codes do not
   * follow the declaration order here.
   */
  public abstract int getISBT128(ISBT128 isbt128)
    throws RemoteException;

  /**
   * Code 49; pairs with setIndustrial2Of5 at 48.
   */
  public abstract int getIndustrial2Of5(Industrial2Of5 industrial2Of5)
    throws RemoteException;

  /**
   * Code 51; pairs with setInterleaved2Of5 at 50.
   */
  public abstract int getInterleaved2Of5(Interleaved2Of5 interleaved2Of5)
    throws RemoteException;

  /**
   * Code 55; fills japanPostal in place from the service's reply.
   */
  public abstract int getJapanPostal(JapanPostal japanPostal)
    throws RemoteException;

  /**
   * Code 57; pairs with setKorean3Of5 at 56.
   */
  public abstract int getKorean3Of5(Korean3Of5 korean3Of5)
    throws RemoteException;

  /**
   * Code 59; pairs with setMatrix2Of5 at 58.
   */
  public abstract int getMatrix2Of5(Matrix2Of5 matrix2Of5)
    throws RemoteException;

  /**
   * Code 61; pairs with setMaxiCode at 60.
   */
  public abstract int getMaxiCode(MaxiCode maxiCode)
    throws RemoteException;

  /**
   * Code 63; kept separate from getPDF417, which uses code 69.
   */
  public abstract int getMicroPDF417(MicroPDF417 microPDF417)
    throws RemoteException;

  /**
   * Code 65; kept separate from getQRCode, which uses code 71.
   */
  public abstract int getMicroQR(MicroQR microQR)
    throws RemoteException;

  /**
   * Code 67; fills msi in place and returns the service's int.
   */
  public abstract int getMsi(Msi msi)
    throws RemoteException;

  /**
   * Code 2, the lowest getter code; even, as are the getters at 4, 6, 8, 10 and 12.
   */
  public abstract int getNotificationParams(NotificationParams notificationParams)
    throws RemoteException;

  /**
   * Code 69; pairs with setPDF417 at 68.
   */
  public abstract int getPDF417(PDF417 pdf417)
    throws RemoteException;

  /**
   * Code 71; pairs with setQRCode at 70.
   */
  public abstract int getQRCode(QRCode qrCode)
    throws RemoteException;

  /**
   * Code 6; pairs with setReaderOutputConfiguration at 5.
   */
  public abstract int getReaderOutputConfiguration(ReaderOutputConfiguration readerOutputConfiguration)
    throws RemoteException;

  /**
   * Code 8; takes no parameter object, so the reply carries only the exception header and this
   * int.
   */
  public abstract int getStatus()
    throws RemoteException;

  /**
   * Code 13, the only getter on an odd code; like getStatus it replies with a bare int and no
   * object.
   */
  public abstract int getState()
    throws RemoteException;

  /**
   * Code 73; a separate pair of codes from getCode39 at 27.
   */
  public abstract int getTriopticCode39(TriopticCode39 triopticCode39)
    throws RemoteException;

  /**
   * Code 77; pairs with setUKPostal at 76.
   */
  public abstract int getUKPostal(UKPostal ukPostal)
    throws RemoteException;

  /**
   * Code 85; pairs with setUPUFICSPostal at 84.
   */
  public abstract int getUPUFICSPostal(UPUFICSPostal upuFicsPostal)
    throws RemoteException;

  /**
   * Code 89, the last of the paired codes; getUSPostal, declared just below, uses 87.
   */
  public abstract int getUSPSPostal(USPSPostal uspsPostal)
    throws RemoteException;

  /**
   * Code 87; pairs with setUSPostal at 86.
   */
  public abstract int getUSPostal(USPostal usPostal)
    throws RemoteException;

  /**
   * Code 75; pairs with setUccCoupon at 74.
   */
  public abstract int getUccCoupon(UccCoupon uccCoupon)
    throws RemoteException;

  /**
   * Code 79; pairs with setUpcA at 78.
   */
  public abstract int getUpcA(UpcA upcA)
    throws RemoteException;

  /**
   * Code 81; pairs with setUpcE at 80.
   */
  public abstract int getUpcE(UpcE upcE)
    throws RemoteException;

  /**
   * Code 83; pairs with setUpcE1 at 82.
   */
  public abstract int getUpcE1(UpcE1 upcE1)
    throws RemoteException;

  /**
   * Code 90, the highest code; returns a String and takes no object, so the reply holds only the
   * header and the string, which can be null.
   */
  public abstract String getVersion()
    throws RemoteException;

  /**
   * Code 12; fills userPreference in place like the per-symbology getters.
   */
  public abstract int getUserPreference(UserPreference userPreference)
    throws RemoteException;

  /**
   * Code 4; the wire carries an int, so the boolean is rebuilt on the client from zero versus
   * nonzero.
   */
  public abstract boolean isEnabled()
    throws RemoteException;

  /**
   * Code 14. Sends the object's fields to the service and returns its int; a null argument is
   * allowed and reaches the implementation as null.
   */
  public abstract int setAustralianPostal(AustralianPostal australianPostal)
    throws RemoteException;

  /**
   * Code 16; across processes the service works on an object rebuilt from the parcel and the reply
   * holds only the int, so this argument is not updated by the call.
   */
  public abstract int setAztec(Aztec aztec)
    throws RemoteException;

  /**
   * Code 18; pairs with getChinese2Of5 at 19.
   */
  public abstract int setChinese2Of5(Chinese2Of5 chinese2Of5)
    throws RemoteException;

  /**
   * Code 20; pairs with getCodabar at 21.
   */
  public abstract int setCodabar(Codabar codabar)
    throws RemoteException;

  /**
   * Code 22; pairs with getCode11 at 23.
   */
  public abstract int setCode11(Code11 code11)
    throws RemoteException;

  /**
   * Code 24; pairs with getCode128 at 25.
   */
  public abstract int setCode128(Code128 code128)
    throws RemoteException;

  /**
   * Code 26; pairs with getCode39 at 27.
   */
  public abstract int setCode39(Code39 code39)
    throws RemoteException;

  /**
   * Code 28; pairs with getCode93 at 29.
   */
  public abstract int setCode93(Code93 code93)
    throws RemoteException;

  /**
   * Code 30; pairs with getComposite at 31.
   */
  public abstract int setComposite(Composite composite)
    throws RemoteException;

  /**
   * Code 32; pairs with getDataMatrix at 33.
   */
  public abstract int setDataMatrix(DataMatrix dataMatrix)
    throws RemoteException;

  /**
   * Code 9, odd like the other low setters at 1, 5 and 11.
   */
  public abstract int setDecoders(Decoders decoders)
    throws RemoteException;

  /**
   * Code 34; pairs with getDutchPostal at 35.
   */
  public abstract int setDutchPostal(DutchPostal dutchPostal)
    throws RemoteException;

  /**
   * Code 3; void, so the only thing that can come back from the service is an exception.
   */
  public abstract void setEnabled(boolean enabled)
    throws RemoteException;

  /**
   * Code 36; pairs with getEan13 at 37.
   */
  public abstract int setEan13(Ean13 ean13)
    throws RemoteException;

  /**
   * Code 38; pairs with getEan8 at 39.
   */
  public abstract int setEan8(Ean8 ean8)
    throws RemoteException;

  /**
   * Code 40; pairs with getGS1128 at 41.
   */
  public abstract int setGS1128(GS1128 gs1128)
    throws RemoteException;

  /**
   * Code 42; pairs with getGS1DataBar14 at 43.
   */
  public abstract int setGS1DataBar14(GS1DataBar14 gs1DataBar14)
    throws RemoteException;

  /**
   * Code 44; pairs with getGS1DataBarExpanded at 45.
   */
  public abstract int setGS1DataBarExpanded(GS1DataBarExpanded gs1DataBarExpanded)
    throws RemoteException;

  /**
   * Code 46; pairs with getGS1DataBarLimited at 47.
   */
  public abstract int setGS1DataBarLimited(GS1DataBarLimited gs1DataBarLimited)
    throws RemoteException;

  /**
   * Code 52; pairs with getISBT128 at 53.
   */
  public abstract int setISBT128(ISBT128 isbt128)
    throws RemoteException;

  /**
   * Code 48; pairs with getIndustrial2Of5 at 49.
   */
  public abstract int setIndustrial2Of5(Industrial2Of5 industrial2Of5)
    throws RemoteException;

  /**
   * Code 50; pairs with getInterleaved2Of5 at 51.
   */
  public abstract int setInterleaved2Of5(Interleaved2Of5 interleaved2Of5)
    throws RemoteException;

  /**
   * Code 54; pairs with getJapanPostal at 55.
   */
  public abstract int setJapanPostal(JapanPostal japanPostal)
    throws RemoteException;

  /**
   * Code 56; pairs with getKorean3Of5 at 57.
   */
  public abstract int setKorean3Of5(Korean3Of5 korean3Of5)
    throws RemoteException;

  /**
   * Code 58; pairs with getMatrix2Of5 at 59.
   */
  public abstract int setMatrix2Of5(Matrix2Of5 matrix2Of5)
    throws RemoteException;

  /**
   * Code 60; pairs with getMaxiCode at 61.
   */
  public abstract int setMaxiCode(MaxiCode maxiCode)
    throws RemoteException;

  /**
   * Code 62; pairs with getMicroPDF417 at 63.
   */
  public abstract int setMicroPDF417(MicroPDF417 microPDF417)
    throws RemoteException;

  /**
   * Code 64; pairs with getMicroQR at 65.
   */
  public abstract int setMicroQR(MicroQR microQR)
    throws RemoteException;

  /**
   * Code 66; pairs with getMsi at 67.
   */
  public abstract int setMsi(Msi msi)
    throws RemoteException;

  /**
   * Code 1, the lowest code of all; pairs with getNotificationParams at 2.
   */
  public abstract int setNotificationParams(NotificationParams notificationParams)
    throws RemoteException;

  /**
   * Code 68; pairs with getPDF417 at 69.
   */
  public abstract int setPDF417(PDF417 pdf417)
    throws RemoteException;

  /**
   * Code 70; pairs with getQRCode at 71.
   */
  public abstract int setQRCode(QRCode qrCode)
    throws RemoteException;

  /**
   * Code 5; pairs with getReaderOutputConfiguration at 6.
   */
  public abstract int setReaderOutputConfiguration(ReaderOutputConfiguration readerOutputConfiguration)
    throws RemoteException;

  /**
   * Code 7; void like setEnabled, and across processes the caller waits until the service's method
   * has returned, because the Proxy sends a two-way transaction.
   */
  public abstract void setScanning(boolean scanning)
    throws RemoteException;

  /**
   * Code 72; pairs with getTriopticCode39 at 73.
   */
  public abstract int setTriopticCode39(TriopticCode39 triopticCode39)
    throws RemoteException;

  /**
   * Code 76; pairs with getUKPostal at 77.
   */
  public abstract int setUKPostal(UKPostal ukPostal)
    throws RemoteException;

  /**
   * Code 84; pairs with getUPUFICSPostal at 85.
   */
  public abstract int setUPUFICSPostal(UPUFICSPostal upuFicsPostal)
    throws RemoteException;

  /**
   * Code 88; pairs with getUSPSPostal at 89.
   */
  public abstract int setUSPSPostal(USPSPostal uspsPostal)
    throws RemoteException;

  /**
   * Code 86; pairs with getUSPostal at 87.
   */
  public abstract int setUSPostal(USPostal usPostal)
    throws RemoteException;

  /**
   * Code 74; pairs with getUccCoupon at 75.
   */
  public abstract int setUccCoupon(UccCoupon uccCoupon)
    throws RemoteException;

  /**
   * Code 78; pairs with getUpcA at 79.
   */
  public abstract int setUpcA(UpcA upcA)
    throws RemoteException;

  /**
   * Code 80; pairs with getUpcE at 81.
   */
  public abstract int setUpcE(UpcE upcE)
    throws RemoteException;

  /**
   * Code 82; pairs with getUpcE1 at 83.
   */
  public abstract int setUpcE1(UpcE1 upcE1)
    throws RemoteException;

  /**
   * Code 11; pairs with getUserPreference at 12.
   */
  public abstract int setUserPreference(UserPreference userPreference)
    throws RemoteException;

  /**
   * Service-side base class. A service subclasses it and implements the abstract methods, and
   * onTransact turns each incoming Parcel into one of those calls. The static asInterface is the
   * matching client-side entry point, returning either a local implementation or a Proxy.
   */
  public static abstract class Stub extends Binder
    implements BarcodeReaderServiceInterface
  {
    /**
     * Gives a client a working interface for any binder it receives. A null binder yields null, so
     * callers must check before use. If the binder reports a local object of this type under the
     * descriptor, that object is returned and calls go straight to it without parceling; otherwise
     * calls are wrapped in a new Proxy that marshals them across the binder.
     */
    public static BarcodeReaderServiceInterface asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      // Asks the binder for an object registered in this process under the descriptor; null means
      // the binder belongs to another process or nothing was registered under that string.
      IInterface localInterface = binder.queryLocalInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
      // The instanceof test guards the cast: an object registered under the same descriptor but of
      // another type falls through to the Proxy path instead of failing.
      if ((localInterface != null) && ((localInterface instanceof BarcodeReaderServiceInterface)))
        return (BarcodeReaderServiceInterface)localInterface;
      // A new Proxy is built on each call; it holds only the binder reference, so proxies made by
      // separate calls all reach the same remote object.
      return new Proxy(binder);
    }

    /**
     * Runs in the service's process for each incoming call; the binder framework delivers calls on
     * its own thread pool, so the abstract methods can be entered from several threads at once.
     * Every case follows one pattern: check the token, read arguments in the Proxy's write order,
     * call the implementation, write the no-exception header, then write the result fields.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Stays true for every code listed here; only the default branch can change it, to whatever
      // Binder's own handling reports, and false tells the framework the code was not understood.
      boolean handled = true;
      // Codes 1 to 12 put setters on odd numbers and the matching reads on the even number after;
      // 13 is getState; from 14 to 89 each symbology takes an even code to set and the next odd
      // code to get; 90 is getVersion. Example: Aztec uses 16 to set and 17 to get.
      switch (code)
      {
      // setNotificationParams: the Proxy wrote the token, a presence int and, when that int is
      // nonzero, the object's fields, and they are consumed here in that order.
      case 1:
      {
        // enforceInterface reads the token the Proxy wrote first and throws SecurityException if
        // it names another descriptor, so nothing else is read or run for a mismatched caller; it
        // must stay the first read because the token is the first thing in the Parcel.
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        // A zero flag hands null to the implementation as is; a nonzero flag has the class's
        // CREATOR build a new object from the fields that follow.
        NotificationParams notificationParams = data.readInt() != 0 ? NotificationParams.CREATOR.createFromParcel(data) : null;
        int result = setNotificationParams(notificationParams);
        // The header must come before the result, because the Proxy's readException consumes it
        // before readInt; if the implementation throws before this point, the framework's
        // transaction handling can write an exception header instead, which readException rethrows
        // in the client.
        reply.writeNoException();
        // The int from the implementation is passed through unchanged; its meaning is set by the
        // service, not by this layer.
        reply.writeInt(result);
        break;
      }
      // getNotificationParams: the request holds only the token, so the service never sees the
      // client's current values and starts from a default-constructed object.
      case 2:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        // Built with the no-argument constructor and handed to the implementation to fill; for any
        // field the implementation leaves alone, the constructor's defaults are what the client
        // receives.
        NotificationParams notificationParams = new NotificationParams();
        int result = getNotificationParams(notificationParams);
        reply.writeNoException();
        // Result first, then the presence flag and the fields, which is the order
        // Proxy.getNotificationParams reads them in.
        reply.writeInt(result);
        // The flag lets the reader tell an absent object from a present one; on 0 the Proxy skips
        // readFromParcel and leaves the caller's object untouched.
        if (notificationParams != null)
        {
          reply.writeInt(1);
          // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return
          // value; the Proxy's setters pass 0 for their argument writes instead.
          notificationParams.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setEnabled: no braces are needed because this case declares no locals, and only the
      // exception header goes back, matching the void return.
      case 3:
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        // Any nonzero int counts as true, so a client writing 1 or any other nonzero value turns
        // it on.
        setEnabled(data.readInt() != 0);
        reply.writeNoException();
        break;
      // isEnabled replies with 1 or 0 behind the header, and the Proxy maps any nonzero value back
      // to true.
      case 4:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        boolean enabled = isEnabled();
        reply.writeNoException();
        reply.writeInt(enabled ? 1 : 0);
        break;
      }
      // setReaderOutputConfiguration: same presence-flag decoding as code 1, so a null from the
      // client reaches the implementation as null.
      case 5:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        ReaderOutputConfiguration readerOutputConfiguration = data.readInt() != 0 ? ReaderOutputConfiguration.CREATOR.createFromParcel(data) : null;
        int result = setReaderOutputConfiguration(readerOutputConfiguration);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getReaderOutputConfiguration: the reply is result, flag and fields, read back by the Proxy
      // method that sends code 6.
      case 6:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        ReaderOutputConfiguration readerOutputConfiguration = new ReaderOutputConfiguration();
        int result = getReaderOutputConfiguration(readerOutputConfiguration);
        reply.writeNoException();
        reply.writeInt(result);
        if (readerOutputConfiguration != null)
        {
          reply.writeInt(1);
          readerOutputConfiguration.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setScanning: like code 3, a boolean carried as an int, with nothing but the exception
      // header in the reply.
      case 7:
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        setScanning(data.readInt() != 0);
        reply.writeNoException();
        break;
      // getStatus takes no argument, so only the int it returns follows the header.
      case 8:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        int status = getStatus();
        reply.writeNoException();
        reply.writeInt(status);
        break;
      }
      // setDecoders: Decoders comes from another package than the symbology parameter classes but
      // is parceled the same way, with a presence flag first.
      case 9:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Decoders decoders = data.readInt() != 0 ? Decoders.CREATOR.createFromParcel(data) : null;
        int result = setDecoders(decoders);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getDecoders: returns a new Decoders filled by the implementation, behind the result and a
      // presence flag.
      case 10:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Decoders decoders = new Decoders();
        int result = getDecoders(decoders);
        reply.writeNoException();
        reply.writeInt(result);
        if (decoders != null)
        {
          reply.writeInt(1);
          decoders.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setUserPreference: presence flag, then the optional fields, as for every other object
      // setter.
      case 11:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UserPreference userPreference = data.readInt() != 0 ? UserPreference.CREATOR.createFromParcel(data) : null;
        int result = setUserPreference(userPreference);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getUserPreference: the 12 here must stay equal to the literal in Proxy.getUserPreference,
      // or the call reaches another method or none.
      case 12:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UserPreference userPreference = new UserPreference();
        int result = getUserPreference(userPreference);
        reply.writeNoException();
        reply.writeInt(result);
        if (userPreference != null)
        {
          reply.writeInt(1);
          userPreference.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // getState is the one odd code below 14 that reads rather than writes; like code 8 it
      // replies with a bare int.
      case 13:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        int state = getState();
        reply.writeNoException();
        reply.writeInt(state);
        break;
      }
      // setAustralianPostal, first of the symbology pairs: from here on the even code carries an
      // object in and the odd code after it carries one out.
      case 14:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        AustralianPostal australianPostal = data.readInt() != 0 ? AustralianPostal.CREATOR.createFromParcel(data) : null;
        int result = setAustralianPostal(australianPostal);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getAustralianPostal; the new object is written with the return-value flag behind the
      // result, for the Proxy to copy into the caller's instance.
      case 15:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        AustralianPostal australianPostal = new AustralianPostal();
        int result = getAustralianPostal(australianPostal);
        reply.writeNoException();
        reply.writeInt(result);
        if (australianPostal != null)
        {
          reply.writeInt(1);
          australianPostal.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setAztec: a zero flag passes null to the implementation; otherwise Aztec.CREATOR builds
      // the object from the fields that follow.
      case 16:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Aztec aztec = data.readInt() != 0 ? Aztec.CREATOR.createFromParcel(data) : null;
        int result = setAztec(aztec);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getAztec: the request holds only the token; the reply is result, then 1, then the Aztec
      // fields.
      case 17:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Aztec aztec = new Aztec();
        int result = getAztec(aztec);
        reply.writeNoException();
        reply.writeInt(result);
        if (aztec != null)
        {
          reply.writeInt(1);
          aztec.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setChinese2Of5; the reply holds the header and the int only, so the Proxy reads nothing
      // back into its argument.
      case 18:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Chinese2Of5 chinese2Of5 = data.readInt() != 0 ? Chinese2Of5.CREATOR.createFromParcel(data) : null;
        int result = setChinese2Of5(chinese2Of5);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getChinese2Of5; whatever the implementation writes into the new object is what the client
      // receives.
      case 19:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Chinese2Of5 chinese2Of5 = new Chinese2Of5();
        int result = getChinese2Of5(chinese2Of5);
        reply.writeNoException();
        reply.writeInt(result);
        if (chinese2Of5 != null)
        {
          reply.writeInt(1);
          chinese2Of5.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setCodabar, decoding the optional object exactly as the Proxy encoded it.
      case 20:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Codabar codabar = data.readInt() != 0 ? Codabar.CREATOR.createFromParcel(data) : null;
        int result = setCodabar(codabar);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getCodabar; answers the Proxy's code 21 with result, flag and fields.
      case 21:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Codabar codabar = new Codabar();
        int result = getCodabar(codabar);
        reply.writeNoException();
        reply.writeInt(result);
        if (codabar != null)
        {
          reply.writeInt(1);
          codabar.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setCode11; the implementation sees null when the client passed null.
      case 22:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Code11 code11 = data.readInt() != 0 ? Code11.CREATOR.createFromParcel(data) : null;
        int result = setCode11(code11);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getCode11; the reply layout must match what Code11.readFromParcel expects on the client.
      case 23:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Code11 code11 = new Code11();
        int result = getCode11(code11);
        reply.writeNoException();
        reply.writeInt(result);
        if (code11 != null)
        {
          reply.writeInt(1);
          code11.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setCode128, even partner of code 25.
      case 24:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Code128 code128 = data.readInt() != 0 ? Code128.CREATOR.createFromParcel(data) : null;
        int result = setCode128(code128);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getCode128; fills a new Code128 and serialises it after the result.
      case 25:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Code128 code128 = new Code128();
        int result = getCode128(code128);
        reply.writeNoException();
        reply.writeInt(result);
        if (code128 != null)
        {
          reply.writeInt(1);
          code128.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setCode39; a separate pair from the Trioptic variant at 72 and 73.
      case 26:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Code39 code39 = data.readInt() != 0 ? Code39.CREATOR.createFromParcel(data) : null;
        int result = setCode39(code39);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getCode39; the reply is read by the Proxy method sending code 27.
      case 27:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Code39 code39 = new Code39();
        int result = getCode39(code39);
        reply.writeNoException();
        reply.writeInt(result);
        if (code39 != null)
        {
          reply.writeInt(1);
          code39.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setCode93; the flag and fields are read in the order the Proxy wrote them.
      case 28:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Code93 code93 = data.readInt() != 0 ? Code93.CREATOR.createFromParcel(data) : null;
        int result = setCode93(code93);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getCode93; the object is written with the return-value flag 1.
      case 29:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Code93 code93 = new Code93();
        int result = getCode93(code93);
        reply.writeNoException();
        reply.writeInt(result);
        if (code93 != null)
        {
          reply.writeInt(1);
          code93.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setComposite, even partner of code 31.
      case 30:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Composite composite = data.readInt() != 0 ? Composite.CREATOR.createFromParcel(data) : null;
        int result = setComposite(composite);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getComposite; result first, then presence flag and fields.
      case 31:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Composite composite = new Composite();
        int result = getComposite(composite);
        reply.writeNoException();
        reply.writeInt(result);
        if (composite != null)
        {
          reply.writeInt(1);
          composite.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setDataMatrix; null arrives as null, otherwise CREATOR builds the object.
      case 32:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        DataMatrix dataMatrix = data.readInt() != 0 ? DataMatrix.CREATOR.createFromParcel(data) : null;
        int result = setDataMatrix(dataMatrix);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getDataMatrix; fills a new DataMatrix for the reply.
      case 33:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        DataMatrix dataMatrix = new DataMatrix();
        int result = getDataMatrix(dataMatrix);
        reply.writeNoException();
        reply.writeInt(result);
        if (dataMatrix != null)
        {
          reply.writeInt(1);
          dataMatrix.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setDutchPostal, even partner of code 35.
      case 34:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        DutchPostal dutchPostal = data.readInt() != 0 ? DutchPostal.CREATOR.createFromParcel(data) : null;
        int result = setDutchPostal(dutchPostal);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getDutchPostal; answers the Proxy's code 35.
      case 35:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        DutchPostal dutchPostal = new DutchPostal();
        int result = getDutchPostal(dutchPostal);
        reply.writeNoException();
        reply.writeInt(result);
        if (dutchPostal != null)
        {
          reply.writeInt(1);
          dutchPostal.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setEan13; the reply carries only the header and the result.
      case 36:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Ean13 ean13 = data.readInt() != 0 ? Ean13.CREATOR.createFromParcel(data) : null;
        int result = setEan13(ean13);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getEan13; the new object goes back with flag 1.
      case 37:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Ean13 ean13 = new Ean13();
        int result = getEan13(ean13);
        reply.writeNoException();
        reply.writeInt(result);
        if (ean13 != null)
        {
          reply.writeInt(1);
          ean13.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setEan8, even partner of code 39.
      case 38:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Ean8 ean8 = data.readInt() != 0 ? Ean8.CREATOR.createFromParcel(data) : null;
        int result = setEan8(ean8);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getEan8; result, flag, then fields.
      case 39:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Ean8 ean8 = new Ean8();
        int result = getEan8(ean8);
        reply.writeNoException();
        reply.writeInt(result);
        if (ean8 != null)
        {
          reply.writeInt(1);
          ean8.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setGS1128; decodes the optional argument as the other setters do.
      case 40:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        GS1128 gs1128 = data.readInt() != 0 ? GS1128.CREATOR.createFromParcel(data) : null;
        int result = setGS1128(gs1128);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getGS1128; answers the Proxy's code 41.
      case 41:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        GS1128 gs1128 = new GS1128();
        int result = getGS1128(gs1128);
        reply.writeNoException();
        reply.writeInt(result);
        if (gs1128 != null)
        {
          reply.writeInt(1);
          gs1128.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setGS1DataBar14, even partner of code 43.
      case 42:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        GS1DataBar14 gs1DataBar14 = data.readInt() != 0 ? GS1DataBar14.CREATOR.createFromParcel(data) : null;
        int result = setGS1DataBar14(gs1DataBar14);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getGS1DataBar14; fills a new object for the reply.
      case 43:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        GS1DataBar14 gs1DataBar14 = new GS1DataBar14();
        int result = getGS1DataBar14(gs1DataBar14);
        reply.writeNoException();
        reply.writeInt(result);
        if (gs1DataBar14 != null)
        {
          reply.writeInt(1);
          gs1DataBar14.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setGS1DataBarExpanded, even partner of code 45.
      case 44:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        GS1DataBarExpanded gs1DataBarExpanded = data.readInt() != 0 ? GS1DataBarExpanded.CREATOR.createFromParcel(data) : null;
        int result = setGS1DataBarExpanded(gs1DataBarExpanded);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getGS1DataBarExpanded; result, flag, then fields.
      case 45:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        GS1DataBarExpanded gs1DataBarExpanded = new GS1DataBarExpanded();
        int result = getGS1DataBarExpanded(gs1DataBarExpanded);
        reply.writeNoException();
        reply.writeInt(result);
        if (gs1DataBarExpanded != null)
        {
          reply.writeInt(1);
          gs1DataBarExpanded.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setGS1DataBarLimited, even partner of code 47.
      case 46:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        GS1DataBarLimited gs1DataBarLimited = data.readInt() != 0 ? GS1DataBarLimited.CREATOR.createFromParcel(data) : null;
        int result = setGS1DataBarLimited(gs1DataBarLimited);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getGS1DataBarLimited; answers the Proxy's code 47.
      case 47:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        GS1DataBarLimited gs1DataBarLimited = new GS1DataBarLimited();
        int result = getGS1DataBarLimited(gs1DataBarLimited);
        reply.writeNoException();
        reply.writeInt(result);
        if (gs1DataBarLimited != null)
        {
          reply.writeInt(1);
          gs1DataBarLimited.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setIndustrial2Of5, even partner of code 49.
      case 48:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Industrial2Of5 industrial2Of5 = data.readInt() != 0 ? Industrial2Of5.CREATOR.createFromParcel(data) : null;
        int result = setIndustrial2Of5(industrial2Of5);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getIndustrial2Of5; the new object goes back with the return-value flag.
      case 49:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Industrial2Of5 industrial2Of5 = new Industrial2Of5();
        int result = getIndustrial2Of5(industrial2Of5);
        reply.writeNoException();
        reply.writeInt(result);
        if (industrial2Of5 != null)
        {
          reply.writeInt(1);
          industrial2Of5.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setInterleaved2Of5, even partner of code 51.
      case 50:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Interleaved2Of5 interleaved2Of5 = data.readInt() != 0 ? Interleaved2Of5.CREATOR.createFromParcel(data) : null;
        int result = setInterleaved2Of5(interleaved2Of5);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getInterleaved2Of5; answers the Proxy's code 51.
      case 51:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Interleaved2Of5 interleaved2Of5 = new Interleaved2Of5();
        int result = getInterleaved2Of5(interleaved2Of5);
        reply.writeNoException();
        reply.writeInt(result);
        if (interleaved2Of5 != null)
        {
          reply.writeInt(1);
          interleaved2Of5.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setISBT128; its pair 52 and 53 follows Interleaved2Of5 even though ISBT128 is declared
      // earlier in the interface.
      case 52:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        ISBT128 isbt128 = data.readInt() != 0 ? ISBT128.CREATOR.createFromParcel(data) : null;
        int result = setISBT128(isbt128);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getISBT128; result, flag, then fields.
      case 53:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        ISBT128 isbt128 = new ISBT128();
        int result = getISBT128(isbt128);
        reply.writeNoException();
        reply.writeInt(result);
        if (isbt128 != null)
        {
          reply.writeInt(1);
          isbt128.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setJapanPostal, even partner of code 55.
      case 54:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        JapanPostal japanPostal = data.readInt() != 0 ? JapanPostal.CREATOR.createFromParcel(data) : null;
        int result = setJapanPostal(japanPostal);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getJapanPostal; fills a new JapanPostal for the reply.
      case 55:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        JapanPostal japanPostal = new JapanPostal();
        int result = getJapanPostal(japanPostal);
        reply.writeNoException();
        reply.writeInt(result);
        if (japanPostal != null)
        {
          reply.writeInt(1);
          japanPostal.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setKorean3Of5, even partner of code 57.
      case 56:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Korean3Of5 korean3Of5 = data.readInt() != 0 ? Korean3Of5.CREATOR.createFromParcel(data) : null;
        int result = setKorean3Of5(korean3Of5);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getKorean3Of5; answers the Proxy's code 57.
      case 57:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Korean3Of5 korean3Of5 = new Korean3Of5();
        int result = getKorean3Of5(korean3Of5);
        reply.writeNoException();
        reply.writeInt(result);
        if (korean3Of5 != null)
        {
          reply.writeInt(1);
          korean3Of5.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setMatrix2Of5, even partner of code 59.
      case 58:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Matrix2Of5 matrix2Of5 = data.readInt() != 0 ? Matrix2Of5.CREATOR.createFromParcel(data) : null;
        int result = setMatrix2Of5(matrix2Of5);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getMatrix2Of5; result, flag, then fields.
      case 59:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Matrix2Of5 matrix2Of5 = new Matrix2Of5();
        int result = getMatrix2Of5(matrix2Of5);
        reply.writeNoException();
        reply.writeInt(result);
        if (matrix2Of5 != null)
        {
          reply.writeInt(1);
          matrix2Of5.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setMaxiCode, even partner of code 61.
      case 60:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        MaxiCode maxiCode = data.readInt() != 0 ? MaxiCode.CREATOR.createFromParcel(data) : null;
        int result = setMaxiCode(maxiCode);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getMaxiCode; the new object goes back with flag 1.
      case 61:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        MaxiCode maxiCode = new MaxiCode();
        int result = getMaxiCode(maxiCode);
        reply.writeNoException();
        reply.writeInt(result);
        if (maxiCode != null)
        {
          reply.writeInt(1);
          maxiCode.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setMicroPDF417; separate from PDF417 at 68.
      case 62:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        MicroPDF417 microPDF417 = data.readInt() != 0 ? MicroPDF417.CREATOR.createFromParcel(data) : null;
        int result = setMicroPDF417(microPDF417);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getMicroPDF417; answers the Proxy's code 63.
      case 63:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        MicroPDF417 microPDF417 = new MicroPDF417();
        int result = getMicroPDF417(microPDF417);
        reply.writeNoException();
        reply.writeInt(result);
        if (microPDF417 != null)
        {
          reply.writeInt(1);
          microPDF417.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setMicroQR; separate from QRCode at 70.
      case 64:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        MicroQR microQR = data.readInt() != 0 ? MicroQR.CREATOR.createFromParcel(data) : null;
        int result = setMicroQR(microQR);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getMicroQR; result, flag, then fields.
      case 65:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        MicroQR microQR = new MicroQR();
        int result = getMicroQR(microQR);
        reply.writeNoException();
        reply.writeInt(result);
        if (microQR != null)
        {
          reply.writeInt(1);
          microQR.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setMsi, even partner of code 67.
      case 66:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Msi msi = data.readInt() != 0 ? Msi.CREATOR.createFromParcel(data) : null;
        int result = setMsi(msi);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getMsi; fills a new Msi for the reply.
      case 67:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        Msi msi = new Msi();
        int result = getMsi(msi);
        reply.writeNoException();
        reply.writeInt(result);
        if (msi != null)
        {
          reply.writeInt(1);
          msi.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setPDF417, even partner of code 69.
      case 68:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        PDF417 pdf417 = data.readInt() != 0 ? PDF417.CREATOR.createFromParcel(data) : null;
        int result = setPDF417(pdf417);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getPDF417; answers the Proxy's code 69.
      case 69:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        PDF417 pdf417 = new PDF417();
        int result = getPDF417(pdf417);
        reply.writeNoException();
        reply.writeInt(result);
        if (pdf417 != null)
        {
          reply.writeInt(1);
          pdf417.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setQRCode, even partner of code 71.
      case 70:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        QRCode qrCode = data.readInt() != 0 ? QRCode.CREATOR.createFromParcel(data) : null;
        int result = setQRCode(qrCode);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getQRCode; the new object goes back with the return-value flag.
      case 71:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        QRCode qrCode = new QRCode();
        int result = getQRCode(qrCode);
        reply.writeNoException();
        reply.writeInt(result);
        if (qrCode != null)
        {
          reply.writeInt(1);
          qrCode.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setTriopticCode39, even partner of code 73.
      case 72:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        TriopticCode39 triopticCode39 = data.readInt() != 0 ? TriopticCode39.CREATOR.createFromParcel(data) : null;
        int result = setTriopticCode39(triopticCode39);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getTriopticCode39; result, flag, then fields.
      case 73:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        TriopticCode39 triopticCode39 = new TriopticCode39();
        int result = getTriopticCode39(triopticCode39);
        reply.writeNoException();
        reply.writeInt(result);
        if (triopticCode39 != null)
        {
          reply.writeInt(1);
          triopticCode39.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setUccCoupon, even partner of code 75.
      case 74:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UccCoupon uccCoupon = data.readInt() != 0 ? UccCoupon.CREATOR.createFromParcel(data) : null;
        int result = setUccCoupon(uccCoupon);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getUccCoupon; answers the Proxy's code 75.
      case 75:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UccCoupon uccCoupon = new UccCoupon();
        int result = getUccCoupon(uccCoupon);
        reply.writeNoException();
        reply.writeInt(result);
        if (uccCoupon != null)
        {
          reply.writeInt(1);
          uccCoupon.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setUKPostal, even partner of code 77.
      case 76:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UKPostal ukPostal = data.readInt() != 0 ? UKPostal.CREATOR.createFromParcel(data) : null;
        int result = setUKPostal(ukPostal);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getUKPostal; fills a new UKPostal for the reply.
      case 77:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UKPostal ukPostal = new UKPostal();
        int result = getUKPostal(ukPostal);
        reply.writeNoException();
        reply.writeInt(result);
        if (ukPostal != null)
        {
          reply.writeInt(1);
          ukPostal.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setUpcA, even partner of code 79.
      case 78:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UpcA upcA = data.readInt() != 0 ? UpcA.CREATOR.createFromParcel(data) : null;
        int result = setUpcA(upcA);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getUpcA; result, flag, then fields.
      case 79:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UpcA upcA = new UpcA();
        int result = getUpcA(upcA);
        reply.writeNoException();
        reply.writeInt(result);
        if (upcA != null)
        {
          reply.writeInt(1);
          upcA.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setUpcE, even partner of code 81.
      case 80:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UpcE upcE = data.readInt() != 0 ? UpcE.CREATOR.createFromParcel(data) : null;
        int result = setUpcE(upcE);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getUpcE; answers the Proxy's code 81.
      case 81:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UpcE upcE = new UpcE();
        int result = getUpcE(upcE);
        reply.writeNoException();
        reply.writeInt(result);
        if (upcE != null)
        {
          reply.writeInt(1);
          upcE.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setUpcE1, even partner of code 83.
      case 82:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UpcE1 upcE1 = data.readInt() != 0 ? UpcE1.CREATOR.createFromParcel(data) : null;
        int result = setUpcE1(upcE1);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getUpcE1; the new object goes back with flag 1.
      case 83:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UpcE1 upcE1 = new UpcE1();
        int result = getUpcE1(upcE1);
        reply.writeNoException();
        reply.writeInt(result);
        if (upcE1 != null)
        {
          reply.writeInt(1);
          upcE1.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setUPUFICSPostal, even partner of code 85.
      case 84:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UPUFICSPostal upuFicsPostal = data.readInt() != 0 ? UPUFICSPostal.CREATOR.createFromParcel(data) : null;
        int result = setUPUFICSPostal(upuFicsPostal);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getUPUFICSPostal; answers the Proxy's code 85.
      case 85:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        UPUFICSPostal upuFicsPostal = new UPUFICSPostal();
        int result = getUPUFICSPostal(upuFicsPostal);
        reply.writeNoException();
        reply.writeInt(result);
        if (upuFicsPostal != null)
        {
          reply.writeInt(1);
          upuFicsPostal.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setUSPostal, even partner of code 87.
      case 86:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        USPostal usPostal = data.readInt() != 0 ? USPostal.CREATOR.createFromParcel(data) : null;
        int result = setUSPostal(usPostal);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getUSPostal; result, flag, then fields.
      case 87:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        USPostal usPostal = new USPostal();
        int result = getUSPostal(usPostal);
        reply.writeNoException();
        reply.writeInt(result);
        if (usPostal != null)
        {
          reply.writeInt(1);
          usPostal.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // setUSPSPostal, even partner of code 89 and the last setter code.
      case 88:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        USPSPostal uspsPostal = data.readInt() != 0 ? USPSPostal.CREATOR.createFromParcel(data) : null;
        int result = setUSPSPostal(uspsPostal);
        reply.writeNoException();
        reply.writeInt(result);
        break;
      }
      // getUSPSPostal, the last of the paired codes; answers the Proxy's code 89.
      case 89:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        USPSPostal uspsPostal = new USPSPostal();
        int result = getUSPSPostal(uspsPostal);
        reply.writeNoException();
        reply.writeInt(result);
        if (uspsPostal != null)
        {
          reply.writeInt(1);
          uspsPostal.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        break;
      }
      // getVersion: no argument; the reply is the header followed by a string instead of an int.
      case 90:
      {
        data.enforceInterface("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        String version = getVersion();
        reply.writeNoException();
        // writeString accepts null, so a null version reaches the client as null.
        reply.writeString(version);
        break;
      }
      // Binder's interface transaction: answers with the descriptor
      case 1598968902:
        // No token is checked and no exception header is written here; the reply is the descriptor
        // string on its own.
        reply.writeString("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
        break;
      // Codes not listed go to Binder.onTransact, which handles the framework's own codes and
      // reports false for anything it does not know.
      default:
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      // True for every listed code even when the implementation's int signals an error; that value
      // travels inside the reply, not in this return.
      return handled;
    }

    /**
     * Client side, used when asInterface finds no local object. Each method obtains two Parcels
     * from the pool, writes the token first and sends a two-way transaction with flags 0. It then
     * checks the exception header and reads the results, and recycles both Parcels in finally, so
     * they go back to the pool even when the call throws.
     */
    private static class Proxy
      implements BarcodeReaderServiceInterface
    {
      /**
       * The only state: the binder every call is sent through. It is assigned only in the
       * constructor, so one Proxy always talks to one remote object.
       */
      private IBinder remote;

      /**
       * Created by asInterface after the local lookup fails; the binder is stored as given.
       */
      Proxy(IBinder remote)
      {
        this.remote = remote;
      }

      /**
       * Returns the wrapped binder, which lets callers compare proxies or register for the remote
       * object's death notifications.
       */
      @Override
      public IBinder asBinder()
      {
        return this.remote;
      }

      /**
       * Sends code 15 with no argument data and copies the service's answer into australianPostal.
       * The int result is returned even when the reply's presence flag is 0, in which case the
       * argument keeps its old contents.
       */
      @Override
      public int getAustralianPostal(AustralianPostal australianPostal)
        throws RemoteException
      {
        // Parcel.obtain takes from a shared pool; the finally block must recycle both Parcels, or
        // they are never returned to it.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // The token must be written first because the Stub's enforceInterface reads it before
          // anything else.
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          // Flags 0 makes this a two-way call: transact blocks until the service's onTransact has
          // written the reply, and throws RemoteException, such as DeadObjectException, if the
          // service process is gone.
          this.remote.transact(15, data, reply, 0);
          // Rethrows any exception the service side wrote as the header; otherwise it only
          // consumes the no-exception marker, so the next readInt lands on the result.
          reply.readException();
          // Read before the presence flag, mirroring the Stub's write order of result, flag,
          // fields.
          int result = reply.readInt();
          // The Stub writes 1 whenever it serialised the object, so readFromParcel runs on the
          // argument, which must therefore be non-null; readFromParcel must read exactly the
          // fields writeToParcel wrote, or later reads would misalign.
          if (reply.readInt() != 0)
            australianPostal.readFromParcel(reply);
          // Returning from inside try still runs finally, so both Parcels are recycled after the
          // result has been taken.
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 17 and copies the Aztec reply into aztec; same result, flag and fields sequence
       * as getAustralianPostal.
       */
      @Override
      public int getAztec(Aztec aztec)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(17, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            aztec.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 19; chinese2Of5 is overwritten in place when the flag is nonzero.
       */
      @Override
      public int getChinese2Of5(Chinese2Of5 chinese2Of5)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(19, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            chinese2Of5.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 21; the result is read before codabar is filled.
       */
      @Override
      public int getCodabar(Codabar codabar)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(21, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            codabar.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 23; a null code11 raises NullPointerException once the reply flag is nonzero,
       * after the service has already run.
       */
      @Override
      public int getCode11(Code11 code11)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(23, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            code11.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 25 and fills code128 from the reply.
       */
      @Override
      public int getCode128(Code128 code128)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(25, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            code128.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 27; only the token travels in the request.
       */
      @Override
      public int getCode39(Code39 code39)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(27, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            code39.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 29 and fills code93 in place.
       */
      @Override
      public int getCode93(Code93 code93)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(29, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            code93.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 31; composite keeps its old fields if the reply flag is 0.
       */
      @Override
      public int getComposite(Composite composite)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(31, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            composite.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 33 and fills dataMatrix from the reply.
       */
      @Override
      public int getDataMatrix(DataMatrix dataMatrix)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(33, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            dataMatrix.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 10, one of the low even getter codes, and fills decoders in place.
       */
      @Override
      public int getDecoders(Decoders decoders)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(10, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            decoders.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 35; dutchPostal receives the fields the Stub wrote with the return-value flag.
       */
      @Override
      public int getDutchPostal(DutchPostal dutchPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(35, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            dutchPostal.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 37 and fills ean13 from the reply.
       */
      @Override
      public int getEan13(Ean13 ean13)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(37, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            ean13.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 39; result first, then flag, then the Ean8 fields.
       */
      @Override
      public int getEan8(Ean8 ean8)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(39, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            ean8.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 41 and fills gs1128 in place.
       */
      @Override
      public int getGS1128(GS1128 gs1128)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(41, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            gs1128.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 43; gs1DataBar14 is read after the result.
       */
      @Override
      public int getGS1DataBar14(GS1DataBar14 gs1DataBar14)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(43, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            gs1DataBar14.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 45 and fills gs1DataBarExpanded from the reply.
       */
      @Override
      public int getGS1DataBarExpanded(GS1DataBarExpanded gs1DataBarExpanded)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(45, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            gs1DataBarExpanded.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 47; gs1DataBarLimited is overwritten when the flag is nonzero.
       */
      @Override
      public int getGS1DataBarLimited(GS1DataBarLimited gs1DataBarLimited)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(47, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            gs1DataBarLimited.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 53 and fills isbt128 in place.
       */
      @Override
      public int getISBT128(ISBT128 isbt128)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(53, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            isbt128.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 49 and fills industrial2Of5 from the reply.
       */
      @Override
      public int getIndustrial2Of5(Industrial2Of5 industrial2Of5)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(49, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            industrial2Of5.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 51; interleaved2Of5 is read after the result.
       */
      @Override
      public int getInterleaved2Of5(Interleaved2Of5 interleaved2Of5)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(51, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            interleaved2Of5.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 55 and fills japanPostal in place.
       */
      @Override
      public int getJapanPostal(JapanPostal japanPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(55, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            japanPostal.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 57; korean3Of5 keeps its old fields if the flag is 0.
       */
      @Override
      public int getKorean3Of5(Korean3Of5 korean3Of5)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(57, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            korean3Of5.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 59 and fills matrix2Of5 from the reply.
       */
      @Override
      public int getMatrix2Of5(Matrix2Of5 matrix2Of5)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(59, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            matrix2Of5.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 61 and fills maxiCode in place.
       */
      @Override
      public int getMaxiCode(MaxiCode maxiCode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(61, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            maxiCode.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 63; microPDF417 is read after the result.
       */
      @Override
      public int getMicroPDF417(MicroPDF417 microPDF417)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(63, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            microPDF417.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 65 and fills microQR from the reply.
       */
      @Override
      public int getMicroQR(MicroQR microQR)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(65, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            microQR.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 67 and fills msi in place.
       */
      @Override
      public int getMsi(Msi msi)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(67, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            msi.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 2, the lowest getter code, and fills notificationParams from the reply.
       */
      @Override
      public int getNotificationParams(NotificationParams notificationParams)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(2, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            notificationParams.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 69; pdf417 is overwritten when the flag is nonzero.
       */
      @Override
      public int getPDF417(PDF417 pdf417)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(69, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            pdf417.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 71 and fills qrCode in place.
       */
      @Override
      public int getQRCode(QRCode qrCode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(71, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            qrCode.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 6 and fills readerOutputConfiguration from the reply.
       */
      @Override
      public int getReaderOutputConfiguration(ReaderOutputConfiguration readerOutputConfiguration)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(6, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            readerOutputConfiguration.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 13; the reply is just the header and one int, so no presence flag is read.
       */
      @Override
      public int getState()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(13, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 8; like getState it reads a single int after the header.
       */
      @Override
      public int getStatus()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(8, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 73 and fills triopticCode39 in place.
       */
      @Override
      public int getTriopticCode39(TriopticCode39 triopticCode39)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(73, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            triopticCode39.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 77; ukPostal is read after the result.
       */
      @Override
      public int getUKPostal(UKPostal ukPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(77, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            ukPostal.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 85 and fills upuFicsPostal from the reply.
       */
      @Override
      public int getUPUFICSPostal(UPUFICSPostal upuFicsPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(85, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            upuFicsPostal.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 89, the highest paired code, and fills uspsPostal in place.
       */
      @Override
      public int getUSPSPostal(USPSPostal uspsPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(89, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            uspsPostal.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 87 and fills usPostal from the reply.
       */
      @Override
      public int getUSPostal(USPostal usPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(87, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            usPostal.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 75; uccCoupon keeps its old fields if the flag is 0.
       */
      @Override
      public int getUccCoupon(UccCoupon uccCoupon)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(75, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            uccCoupon.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 79 and fills upcA in place.
       */
      @Override
      public int getUpcA(UpcA upcA)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(79, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            upcA.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 81 and fills upcE from the reply.
       */
      @Override
      public int getUpcE(UpcE upcE)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(81, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            upcE.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 83; upcE1 is overwritten when the flag is nonzero.
       */
      @Override
      public int getUpcE1(UpcE1 upcE1)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(83, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            upcE1.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 90 and returns the string the Stub wrote; a null version from the service
       * arrives as null.
       */
      @Override
      public String getVersion()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(90, data, reply, 0);
          reply.readException();
          String version = reply.readString();
          return version;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 12 and fills userPreference in place.
       */
      @Override
      public int getUserPreference(UserPreference userPreference)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(12, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
            userPreference.readFromParcel(reply);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code 4 and turns the reply int into a boolean; enabled starts false, so a 0 reply
       * gives false and any nonzero gives true.
       */
      @Override
      public boolean isEnabled()
        throws RemoteException
      {
        boolean enabled = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          this.remote.transact(4, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (result != 0)
            enabled = true;
          return enabled;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends australianPostal under code 14 and returns the service's int. A null argument is
       * sent as a 0 flag and reaches the implementation as null; the argument itself is not
       * updated, since the reply holds only the header and the result.
       */
      @Override
      public int setAustralianPostal(AustralianPostal australianPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          // The presence int lets the Stub choose between CREATOR and null; writing the fields
          // without it would shift every later read on the other side.
          if (australianPostal != null)
          {
            data.writeInt(1);
            // Flags 0 marks an ordinary argument write, unlike the return-value flag 1 the Stub
            // uses when writing replies.
            australianPostal.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // The object's fields are already in data at this point, so any change made to
          // australianPostal after this call is not seen by the service.
          this.remote.transact(14, data, reply, 0);
          reply.readException();
          // The only value in the reply after the header; no object comes back for setters.
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends aztec under code 16; null goes as a 0 flag.
       */
      @Override
      public int setAztec(Aztec aztec)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (aztec != null)
          {
            data.writeInt(1);
            aztec.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(16, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends chinese2Of5 under code 18 and returns the service's int.
       */
      @Override
      public int setChinese2Of5(Chinese2Of5 chinese2Of5)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (chinese2Of5 != null)
          {
            data.writeInt(1);
            chinese2Of5.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(18, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends codabar under code 20; the argument is written, never read back.
       */
      @Override
      public int setCodabar(Codabar codabar)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (codabar != null)
          {
            data.writeInt(1);
            codabar.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(20, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code11 under code 22; null goes as a 0 flag.
       */
      @Override
      public int setCode11(Code11 code11)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (code11 != null)
          {
            data.writeInt(1);
            code11.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(22, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code128 under code 24 and returns the service's int.
       */
      @Override
      public int setCode128(Code128 code128)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (code128 != null)
          {
            data.writeInt(1);
            code128.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(24, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code39 under code 26; the reply holds only the header and the result.
       */
      @Override
      public int setCode39(Code39 code39)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (code39 != null)
          {
            data.writeInt(1);
            code39.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(26, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends code93 under code 28; null goes as a 0 flag.
       */
      @Override
      public int setCode93(Code93 code93)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (code93 != null)
          {
            data.writeInt(1);
            code93.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(28, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends composite under code 30 and returns the service's int.
       */
      @Override
      public int setComposite(Composite composite)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (composite != null)
          {
            data.writeInt(1);
            composite.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(30, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends dataMatrix under code 32; the argument is written, never read back.
       */
      @Override
      public int setDataMatrix(DataMatrix dataMatrix)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (dataMatrix != null)
          {
            data.writeInt(1);
            dataMatrix.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(32, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends decoders under code 9, one of the low odd setter codes.
       */
      @Override
      public int setDecoders(Decoders decoders)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (decoders != null)
          {
            data.writeInt(1);
            decoders.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(9, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends dutchPostal under code 34; null goes as a 0 flag.
       */
      @Override
      public int setDutchPostal(DutchPostal dutchPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (dutchPostal != null)
          {
            data.writeInt(1);
            dutchPostal.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(34, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends the boolean as 1 or 0 under code 3 and returns once the service has run setEnabled;
       * readException still matters, as it is the only way a service-side failure reaches the
       * caller.
       */
      @Override
      public void setEnabled(boolean enabled)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          data.writeInt(enabled ? 1 : 0);
          this.remote.transact(3, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends ean13 under code 36 and returns the service's int.
       */
      @Override
      public int setEan13(Ean13 ean13)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (ean13 != null)
          {
            data.writeInt(1);
            ean13.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(36, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends ean8 under code 38; null goes as a 0 flag.
       */
      @Override
      public int setEan8(Ean8 ean8)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (ean8 != null)
          {
            data.writeInt(1);
            ean8.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(38, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends gs1128 under code 40; the reply holds only the header and the result.
       */
      @Override
      public int setGS1128(GS1128 gs1128)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (gs1128 != null)
          {
            data.writeInt(1);
            gs1128.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(40, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends gs1DataBar14 under code 42 and returns the service's int.
       */
      @Override
      public int setGS1DataBar14(GS1DataBar14 gs1DataBar14)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (gs1DataBar14 != null)
          {
            data.writeInt(1);
            gs1DataBar14.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(42, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends gs1DataBarExpanded under code 44; null goes as a 0 flag.
       */
      @Override
      public int setGS1DataBarExpanded(GS1DataBarExpanded gs1DataBarExpanded)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (gs1DataBarExpanded != null)
          {
            data.writeInt(1);
            gs1DataBarExpanded.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(44, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends gs1DataBarLimited under code 46; the argument is written, never read back.
       */
      @Override
      public int setGS1DataBarLimited(GS1DataBarLimited gs1DataBarLimited)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (gs1DataBarLimited != null)
          {
            data.writeInt(1);
            gs1DataBarLimited.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(46, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends isbt128 under code 52 and returns the service's int.
       */
      @Override
      public int setISBT128(ISBT128 isbt128)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (isbt128 != null)
          {
            data.writeInt(1);
            isbt128.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(52, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends industrial2Of5 under code 48; null goes as a 0 flag.
       */
      @Override
      public int setIndustrial2Of5(Industrial2Of5 industrial2Of5)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (industrial2Of5 != null)
          {
            data.writeInt(1);
            industrial2Of5.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(48, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends interleaved2Of5 under code 50 and returns the service's int.
       */
      @Override
      public int setInterleaved2Of5(Interleaved2Of5 interleaved2Of5)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (interleaved2Of5 != null)
          {
            data.writeInt(1);
            interleaved2Of5.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(50, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends japanPostal under code 54; the reply holds only the header and the result.
       */
      @Override
      public int setJapanPostal(JapanPostal japanPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (japanPostal != null)
          {
            data.writeInt(1);
            japanPostal.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(54, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends korean3Of5 under code 56; null goes as a 0 flag.
       */
      @Override
      public int setKorean3Of5(Korean3Of5 korean3Of5)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (korean3Of5 != null)
          {
            data.writeInt(1);
            korean3Of5.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(56, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends matrix2Of5 under code 58 and returns the service's int.
       */
      @Override
      public int setMatrix2Of5(Matrix2Of5 matrix2Of5)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (matrix2Of5 != null)
          {
            data.writeInt(1);
            matrix2Of5.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(58, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends maxiCode under code 60; the argument is written, never read back.
       */
      @Override
      public int setMaxiCode(MaxiCode maxiCode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (maxiCode != null)
          {
            data.writeInt(1);
            maxiCode.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(60, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends microPDF417 under code 62; null goes as a 0 flag.
       */
      @Override
      public int setMicroPDF417(MicroPDF417 microPDF417)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (microPDF417 != null)
          {
            data.writeInt(1);
            microPDF417.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(62, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends microQR under code 64 and returns the service's int.
       */
      @Override
      public int setMicroQR(MicroQR microQR)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (microQR != null)
          {
            data.writeInt(1);
            microQR.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(64, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends msi under code 66; the reply holds only the header and the result.
       */
      @Override
      public int setMsi(Msi msi)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (msi != null)
          {
            data.writeInt(1);
            msi.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(66, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends notificationParams under code 1, the lowest code; null goes as a 0 flag.
       */
      @Override
      public int setNotificationParams(NotificationParams notificationParams)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (notificationParams != null)
          {
            data.writeInt(1);
            notificationParams.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(1, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends pdf417 under code 68 and returns the service's int.
       */
      @Override
      public int setPDF417(PDF417 pdf417)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (pdf417 != null)
          {
            data.writeInt(1);
            pdf417.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(68, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends qrCode under code 70; the argument is written, never read back.
       */
      @Override
      public int setQRCode(QRCode qrCode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (qrCode != null)
          {
            data.writeInt(1);
            qrCode.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(70, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends readerOutputConfiguration under code 5; null goes as a 0 flag.
       */
      @Override
      public int setReaderOutputConfiguration(ReaderOutputConfiguration readerOutputConfiguration)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (readerOutputConfiguration != null)
          {
            data.writeInt(1);
            readerOutputConfiguration.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(5, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends the boolean as 1 or 0 under code 7; like setEnabled there is no result, and the call
       * blocks until the service has returned.
       */
      @Override
      public void setScanning(boolean scanning)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          data.writeInt(scanning ? 1 : 0);
          this.remote.transact(7, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends triopticCode39 under code 72 and returns the service's int.
       */
      @Override
      public int setTriopticCode39(TriopticCode39 triopticCode39)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (triopticCode39 != null)
          {
            data.writeInt(1);
            triopticCode39.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(72, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends ukPostal under code 76; null goes as a 0 flag.
       */
      @Override
      public int setUKPostal(UKPostal ukPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (ukPostal != null)
          {
            data.writeInt(1);
            ukPostal.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(76, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends upuFicsPostal under code 84; the reply holds only the header and the result.
       */
      @Override
      public int setUPUFICSPostal(UPUFICSPostal upuFicsPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (upuFicsPostal != null)
          {
            data.writeInt(1);
            upuFicsPostal.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(84, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends uspsPostal under code 88, the highest setter code, and returns the service's int.
       */
      @Override
      public int setUSPSPostal(USPSPostal uspsPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (uspsPostal != null)
          {
            data.writeInt(1);
            uspsPostal.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(88, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends usPostal under code 86; null goes as a 0 flag.
       */
      @Override
      public int setUSPostal(USPostal usPostal)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (usPostal != null)
          {
            data.writeInt(1);
            usPostal.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(86, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends uccCoupon under code 74; the argument is written, never read back.
       */
      @Override
      public int setUccCoupon(UccCoupon uccCoupon)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (uccCoupon != null)
          {
            data.writeInt(1);
            uccCoupon.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(74, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends upcA under code 78 and returns the service's int.
       */
      @Override
      public int setUpcA(UpcA upcA)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (upcA != null)
          {
            data.writeInt(1);
            upcA.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(78, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends upcE under code 80; null goes as a 0 flag.
       */
      @Override
      public int setUpcE(UpcE upcE)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (upcE != null)
          {
            data.writeInt(1);
            upcE.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(80, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends upcE1 under code 82 and returns the service's int.
       */
      @Override
      public int setUpcE1(UpcE1 upcE1)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (upcE1 != null)
          {
            data.writeInt(1);
            upcE1.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(82, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends userPreference under code 11, the last of the low odd setter codes; null goes as a 0
       * flag.
       */
      @Override
      public int setUserPreference(UserPreference userPreference)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.eltalia.barcodebase.IBarcodeReaderServiceInterface");
          if (userPreference != null)
          {
            data.writeInt(1);
            userPreference.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.remote.transact(11, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
