/*
 * Connects this phone to the call and messaging servers over TCP, on ports derived from one base
 * port. Outgoing SMS, text, voicemail and credit top-up requests open a short-lived socket, send a
 * request packet, read a one-byte status, answer a 4-byte salt with a signature built from the
 * stored terminal PINs, send the payload and return the server's reply code. Incoming calls run in
 * order: ServerRouting reserves the phone and records the caller in the static callDetails,
 * Ringing connects back to that caller and keeps voiceServerSocket open, then IsCallCancelled,
 * SendTalking, SendBusy or ShutdownVoiceServerSocket use and release that socket.
 */
package com.peltadex.android.horizoncalllibrary.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.Direction;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.MessageStatus;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.network_v2.UdpDetails;
import com.peltadex.android.horizoncalllibrary.protocol.CreditTopUp;
import com.peltadex.android.horizoncalllibrary.protocol.LibSec;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol.ReplyCreditTopUp;
import com.peltadex.android.horizoncalllibrary.protocol.ReplyRinging;
import com.peltadex.android.horizoncalllibrary.protocol.RequestPutSMSSec;
import com.peltadex.android.horizoncalllibrary.protocol.RequestPutTextMessageSec;
import com.peltadex.android.horizoncalllibrary.protocol.RequestPutVoicemailSec;
import com.peltadex.android.horizoncalllibrary.protocol.Ringing;
import com.peltadex.android.horizoncalllibrary.protocol.ServerRouting;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DataMessageObfuscator;
import com.peltadex.android.horizoncalllibrary.support.CallDetails;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ServerHub {
    public static final int DefaultBasePort = 3000;

    /**
     * Server addresses and ports are static, so every ServerHub instance shares them and the most
     * recently constructed instance sets them for all.
     */
    public static String ServerIP;
    public static String ServerIPFailover;

    protected static int BasePort;
    protected static int phonePort; // BasePort
    protected static int linePort; // BasePort + 1
    protected static int voiceServerPort; // BasePort + 2
    protected static int voipRouterPort; // BasePort + 3
    protected static int fileServerPort; // BasePort + 4
    protected static int UDPBasePort; // BasePort + 100
    protected static int infoPort; // BasePort + 99

    protected static final int GenericVersion = 1;
    protected static final String GenericSeperator = ";";
    /**
     * Routing type from the last ServerRouting header, kept statically so it outlives the call
     * that stored it.
     */
    protected static byte routingType;

    protected boolean cancelCalling;

    protected TCPSocket clientRoutingSocket;
    protected TCPSocket clientCallingSocket;
    protected TCPSocket voiceServerSocket;

    /**
     * Shared across instances: ServerRouting fills callDetails, Ringing reads the caller address
     * and port from it and adds the UDP details, and the credit balance is written into userInfo.
     */
    public static NodeUserInfo userInfo = new NodeUserInfo(null);
    public static CallDetails callDetails = new CallDetails();

    private static final String logTag = ServerHub.class.getName();
    protected static final int NO_ROUTE_CHARGE = 1000000000;
    /**
     * .NET ticks are 100-nanosecond units, so 10000 make one millisecond; TICKS_AT_EPOCH is the
     * tick count at the Java epoch.
     */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    private static final long TICKS_PER_MILLISECOND = 10000;

    /**
     * Sets the shared server addresses and then derives every port from basePort, so the ports are
     * valid as soon as an instance exists.
     */
    public ServerHub(String serverIp, String failoverServerIp, int basePort) {
        ServerIP = serverIp;
        ServerIPFailover = failoverServerIp;
        SetBasePort(basePort);
    }

    /**
     * The int is cast to byte before comparing, so only its low 8 bits count. Text maps to Text,
     * VoiceMail to Voice and Sms to Sms; any other segment type falls back to Voice.
     */
    public static MinUnitsType GetDataMessageCoefType(int itype) {
        byte type = (byte) itype;
        return (type == DataMessageSegmentType.Text.getProtocolValue() ? MinUnitsType.Text
                : (type == DataMessageSegmentType.VoiceMail.getProtocolValue() ? MinUnitsType.Voice
                        : (type == DataMessageSegmentType.Sms.getProtocolValue() ? MinUnitsType.Sms : MinUnitsType.Voice)));
    }

    public void SetBasePort(int basePort) {
        if (basePort > 0)
            ServerHub.BasePort = basePort;
        else
            ServerHub.BasePort = DefaultBasePort;

        Preferences.setInt(Preference.BasePort, BasePort);

        phonePort = ServerHub.BasePort + 0;
        linePort = ServerHub.BasePort + 1;
        voiceServerPort = ServerHub.BasePort + 2;
        voipRouterPort = ServerHub.BasePort + 3;
        fileServerPort = ServerHub.BasePort + 4;
        infoPort = ServerHub.BasePort + 99;
        UDPBasePort = ServerHub.BasePort + 100;
    }

    public static int GetVoipRouterPort() {
        return voipRouterPort;
    }

    public int GetUDPBasePort() {
        return UDPBasePort;
    }

    /**
     * A null socket is skipped without logging or charging. The cost is charged to userInfo and
     * logged as a truncated whole number of hundredths, e.g. a total of 0.1234 logs "Charge = 12
     * (0.1234)".
     */
    public static void PrintDataUsage(String description, TCPSocket socket, MinUnitsType minUnitsType,
            DataCoefType dataCoefType) {
        if (socket != null) {
            Session.logMessage(description, "Bytes Out: " + socket.GetByteCountOut());
            Session.logMessage(description, "Bytes In : " + socket.GetByteCountIn());
            float totalCost = userInfo.ChargeTotalDataCost(socket, minUnitsType, dataCoefType);
            int cost = (int) (100f * totalCost);
            Session.logMessage(description, "Charge = " + cost + " (" + totalCost + ")");
            SettingsFragment.UpdateScreen();
        }
    }

    /**
     * Unlike PrintDataUsage there is no null check, so the socket must be non-null; the charge
     * always uses the NotTcp unit type and RealTime coefficient.
     */
    public static void PrintMTDataUsage(String description, TCPSocket socket) {
        Session.logMessage(description, "Bytes Out: " + socket.GetByteCountOut());
        Session.logMessage(description, "Bytes In : " + socket.GetByteCountIn());
        float totalCost = userInfo.ChargeTotalMTDataCost(socket, MinUnitsType.NotTcp, DataCoefType.RealTime);
        int cost = (int) (100f * totalCost);
        Session.logMessage(description, "Charge = " + cost + " (" + totalCost + ")");
        SettingsFragment.UpdateScreen();
    }

    /**
     * Returns -2 when offline and 200 otherwise; callers treat 200 as "go ahead" and pass any
     * other value straight back.
     */
    private static int CheckCanSend() {
        if (!Session.IsOnline())
            return -2;
        return 200;
    }

    /**
     * Only the version number, e.g. "1", with none of the location or timezone fields that
     * GetGenericData adds.
     */
    protected String GetBlankGenericData() {
        return "" + GenericVersion;
    }

    /**
     * Builds nine semicolon-separated fields: version, GPS provider, latitude, longitude,
     * accuracy, bearing, speed, altitude and the UTC offset in milliseconds.
     */
    protected String GetGenericData() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        long time = cal.getTimeInMillis();
        // getOffset at the current instant includes daylight saving, so a zone two hours ahead of
        // UTC yields 7200000.
        int phoneOffset = tz.getOffset(time);

        StringBuilder genericData = new StringBuilder();

        genericData.append(GenericVersion);
        genericData.append(GenericSeperator);

        genericData.append(Preferences.getInt(Preference.GPSProvider));
        genericData.append(GenericSeperator);

        genericData.append(Preferences.getFloat(Preference.GPSLatitude));
        genericData.append(GenericSeperator);
        genericData.append(Preferences.getFloat(Preference.GPSLongitude));
        genericData.append(GenericSeperator);
        genericData.append(Preferences.getFloat(Preference.GPSAccuracy));
        genericData.append(GenericSeperator);
        genericData.append(Preferences.getFloat(Preference.GPSBearing));
        genericData.append(GenericSeperator);
        genericData.append(Preferences.getFloat(Preference.GPSSpeed));
        genericData.append(GenericSeperator);
        genericData.append(Preferences.getFloat(Preference.GPSAltitude));
        genericData.append(GenericSeperator);

        genericData.append(phoneOffset);

        return genericData.toString();
    }

    /**
     * Returns -2 when offline, 6 on any exception, otherwise the server's status value; the
     * payload is only sent after a first reply of 200.
     */
    public int PutUserSMS(String terminalId, long billingId, long destinationExtension,
            String message) {
        TCPSocket smsSocket = null;
        try {
            int canSend = CheckCanSend();
            if (canSend != 200) {
                return canSend;
            }

            // With failover allowed the socket is given both addresses on the VoIP router port;
            // otherwise only the primary server is used.
            if (Preferences.getBoolean(Preference.AllowFailover))
                smsSocket = new TCPSocket(ServerIP, ServerIPFailover, voipRouterPort);
            else
                smsSocket = new TCPSocket(ServerIP, voipRouterPort);
            RequestPutSMSSec requestPutSMS = new RequestPutSMSSec(userInfo.sessionId,
                    userInfo.GetUserExt(), terminalId, billingId);
            smsSocket.Send(requestPutSMS.data);

            byte reply = smsSocket.ReadByte();
            int replyStatus = GetReplyCode(reply).getProtocolValue();

            if (replyStatus == 200) { // Reply OK,(correct Session, password etc.)
                // The server sends a salt after the 200 status, so GetSignature must be called at
                // this point in the exchange, before the payload is written.
                byte[] signature = GetSignature(smsSocket, destinationExtension);

                byte[] smsData = message.getBytes();
                short datalist = (short) smsData.length;
                // Payload layout, little-endian: 8-byte destination, signature, 2-byte text
                // length, text bytes. The 30 spare bytes cover 8 + 2 plus 20 for the signature; a
                // 5-byte message therefore needs a 35-byte buffer.
                byte[] data = new byte[datalist + 30];
                ByteBuffer dataBuffer = ByteBuffer.wrap(data);
                dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

                dataBuffer.putLong(destinationExtension);
                dataBuffer.put(signature);
                dataBuffer.putShort(datalist);
                dataBuffer.put(smsData);

                smsSocket.Send(data);
                return GetReplyCode(smsSocket.ReadByte()).getProtocolValue();
            } else {
                return replyStatus;
            }
        } catch (Exception ex) {
            Session.logMessage(logTag, "PutUserSMS Exception:", ex);
            return 6;
        } finally {
            if (smsSocket != null) {
                PrintDataUsage("PutUserSMS", smsSocket, MinUnitsType.Sms, DataCoefType.RealTime);
                smsSocket.Close();
            }
        }
    }

    /**
     * Same exchange and payload layout as PutUserSMS, but it requires a logged-in session rather
     * than only being online, and records activity once the first status arrives.
     */
    public int PutUserMessage(String terminalId, long billingId, long destinationExtension,
            String message) {
        TCPSocket messageSocket = null;
        try {
            if (!Session.IsLoggedIn()) {
                return -2;
            }

            if (Preferences.getBoolean(Preference.AllowFailover))
                messageSocket = new TCPSocket(ServerIP, ServerIPFailover, voipRouterPort);
            else
                messageSocket = new TCPSocket(ServerIP, voipRouterPort);

            RequestPutTextMessageSec requestPutTextMessage = new RequestPutTextMessageSec(userInfo.sessionId,
                    userInfo.GetUserExt(), terminalId, billingId);
            messageSocket.Send(requestPutTextMessage.data);

            byte reply = messageSocket.ReadByte();
            int replyStatus = GetReplyCode(reply).getProtocolValue();

            // Updated whatever the status, so a rejected request still counts as activity.
            CallManager.UpdateLastActive();

            if (replyStatus == 200) { // Reply OK,(correct Session, password etc.)
                byte[] signature = GetSignature(messageSocket, destinationExtension);

                byte[] messageData = message.getBytes();
                short datalist = (short) messageData.length;
                byte[] data = new byte[datalist + 30];
                ByteBuffer dataBuffer = ByteBuffer.wrap(data);
                dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
                dataBuffer.putLong(destinationExtension);
                dataBuffer.put(signature);
                dataBuffer.putShort(datalist);
                dataBuffer.put(messageData);

                messageSocket.Send(data);

                return GetReplyCode(messageSocket.ReadByte()).getProtocolValue();
            } else {
                return replyStatus;
            }
        } catch (Exception ex) {
            Session.logMessage(logTag, "PutUserTextMessage Exception:", ex);
            return 6;
        } finally {
            if (messageSocket != null) {
                PrintDataUsage("PutUserMessage", messageSocket, MinUnitsType.Text, DataCoefType.RealTime);
                messageSocket.Close();
            }
        }
    }

    /**
     * Reads the whole voicemail file into memory before contacting the server's request path, then
     * sends it with the same signed layout as the text requests; a missing file throws and returns
     * 6.
     */
    public int PutUserVoicemail(String terminalId, long billingId, long destinationExtension,
            String filename) {
        TCPSocket voicemailSocket = null;
        try {
            int canSend = CheckCanSend();
            if (canSend != 200) {
                return canSend;
            }

            if (Preferences.getBoolean(Preference.AllowFailover))
                voicemailSocket = new TCPSocket(ServerIP, ServerIPFailover, voipRouterPort);
            else
                voicemailSocket = new TCPSocket(ServerIP, voipRouterPort);

            File file = new File(filename);
            FileInputStream fis = new FileInputStream(file);
            byte[] voicemail = new byte[(int) file.length()];
            fis.read(voicemail);
            fis.close();

            // The size field is the file length cast to a 2-byte short, written just before the
            // audio bytes.
            short voicemailSize = (short) file.length();

            RequestPutVoicemailSec requestPutVoicemail = new RequestPutVoicemailSec(userInfo.sessionId,
                    userInfo.GetUserExt(), terminalId, billingId);
            voicemailSocket.Send(requestPutVoicemail.data);

            byte reply = voicemailSocket.ReadByte();
            int replyStatus = GetReplyCode(reply).getProtocolValue();

            if (replyStatus == 200) { // Reply OK,(correct Session, password etc.)
                byte[] signature = GetSignature(voicemailSocket, destinationExtension);

                // 30 spare bytes as in the text requests, so a 1000-byte file gives a 1030-byte
                // payload.
                byte[] data = new byte[(int) (30 + file.length())];
                ByteBuffer dataBuffer = ByteBuffer.wrap(data);
                dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
                dataBuffer.putLong(destinationExtension);
                dataBuffer.put(signature);
                dataBuffer.putShort(voicemailSize);
                dataBuffer.put(voicemail);

                voicemailSocket.Send(data);

                return GetReplyCode(voicemailSocket.ReadByte()).getProtocolValue();
            } else {
                return replyStatus;
            }

        } catch (Exception ex) {
            Session.logMessage(logTag, "PutUserVoicemail Exception:", ex);
            return 6;
        } finally {
            if (voicemailSocket != null) {
                PrintDataUsage("PutUserVoicemail", voicemailSocket, MinUnitsType.Voice, DataCoefType.RealTime);
                voicemailSocket.Close();
            }
        }
    }

    /**
     * Top-ups go to the voice server port rather than the VoIP router port and use two status
     * checks: one after the request and one after the signature. Returns -2 offline, 6 on
     * exception, 200 on success, or the first non-OK status or reply code.
     */
    public int CreditTopUp(String terminalId, long billingId, long voucherCode,
            long vSecKey1, long vSecKey2, long vSecKey3) {
        TCPSocket topUpSocket = null;
        try {
            int canSend = CheckCanSend();
            if (canSend != 200)
                return canSend;

            if (Preferences.getBoolean(Preference.AllowFailover))
                topUpSocket = new TCPSocket(ServerIP, ServerIPFailover, voiceServerPort);
            else
                topUpSocket = new TCPSocket(ServerIP, voiceServerPort);

            CreditTopUp creditTopUp = new CreditTopUp(userInfo.sessionId,
                    userInfo.GetUserExt(), terminalId, billingId, voucherCode);
            topUpSocket.Send(creditTopUp.data);

            byte reply = topUpSocket.ReadByte();
            int replyStatus = GetReplyCode(reply).getProtocolValue();
            CallManager.UpdateLastActive();

            if (replyStatus == 200) { // Reply OK,(correct Session, password etc.)
                byte[] saltBytes = new byte[4];
                topUpSocket.Receive(saltBytes, saltBytes.length,
                        TCPSocket.ReceiveTimeout);
                ByteBuffer saltBuffer = ByteBuffer.wrap(saltBytes);
                saltBuffer.order(ByteOrder.LITTLE_ENDIAN);
                int salt = saltBuffer.getInt();

                // use current PINs
                long pin1 = Preferences.getLong(Preference.TerminalPin1);
                long pin2 = Preferences.getLong(Preference.TerminalPin2);
                long pin3 = Preferences.getLong(Preference.TerminalPin3);

                // The top-up signature mixes the stored PINs and server salt with the three
                // voucher security keys passed in, not with a destination number.
                byte[] signature = LibSec.CreateTopUpSignature(pin1, pin2, pin3, salt,
                        vSecKey1, vSecKey2, vSecKey3);
                topUpSocket.Send(signature);

                reply = topUpSocket.ReadByte();
                replyStatus = GetReplyCode(reply).getProtocolValue();

                if (replyStatus == 200) {
                    // After the second OK the server sends a fixed 5-byte reply, which
                    // ReplyCreditTopUp parses into a reply code and a balance.
                    byte[] data = new byte[5];
                    topUpSocket.Receive(data, data.length, TCPSocket.ReceiveTimeout);
                    ReplyCreditTopUp creditTopUpReply = new ReplyCreditTopUp(data);
                    // A reply code of 0 means success: the new balance is stored in the shared
                    // userInfo and 200 is returned; any other code is passed back to the caller.
                    if (creditTopUpReply.replyCode == 0) {
                        userInfo.SetCreditBalance(creditTopUpReply.creditBalance);
                        return 200;
                    } else
                        return creditTopUpReply.replyCode;
                } else {
                    return replyStatus;
                }
            } else {
                return replyStatus;
            }
        } catch (Exception ex) {
            Session.logMessage(logTag, "CreditTopUp", ex);
            return 6;
        } finally {
            // Only closed here; unlike the Put methods, no data usage is printed or charged for
            // top-ups.
            if (topUpSocket != null) {
                topUpSocket.Close();
            }
        }
    }

    /**
     * Copies the UDP endpoint, caller ID type and call index from the message into the shared call
     * details; always returns 200.
     */
    public int ClientCalling(UdpDetails messageUDP) {
        callDetails.SetUDPIP(getIpAddress(messageUDP.getUdpIp()));
        callDetails.SetUDPPort(messageUDP.getUdpPort());
        callDetails.cidType = messageUDP.getCidType();
        CallDetails.conversationId = messageUDP.getvCallIndex();

        return 200;
    }

    public static String getIpAddress(byte[] rawBytes) {
        int i = 4;
        String ipAddress = "";
        for (byte raw : rawBytes) {
            ipAddress += (raw & 0xFF);
            if (--i > 0) {
                ipAddress += ".";
            }
        }

        return ipAddress;
    }

    /**
     * Sends the cancel byte on the routing socket first and returns true as soon as that send
     * succeeds; the calling socket is only tried when the routing socket is null or its send
     * threw. The finally blocks close a socket whether or not the send worked, but the fields are
     * not cleared.
     */
    public boolean CancelClientCalling() {
        cancelCalling = true;
        if (clientRoutingSocket != null) {
            try {
                clientRoutingSocket.Send((byte) 5);
                Session.logMessage(logTag, "Cancel clientRouting Sent");
                return true;
            } catch (Exception ex) {
                Session.logMessage(logTag, "Cancel clientRouting Exception", ex);
            } finally {
                if (clientRoutingSocket != null) {
                    clientRoutingSocket.Close();
                }
            }
        } else
            Session.logMessage(logTag, "clientRoutingSocket was Null");


        if (clientCallingSocket != null) {
            try {
                clientCallingSocket.Send((byte) 5);
                Session.logMessage(logTag, "Cancel clientCalling Sent");
                return true;
            } catch (Exception ex) {
                Session.logMessage(logTag, "Cancel clientCalling Exception", ex);
            } finally {
                if (clientCallingSocket != null) {
                    clientCallingSocket.Close();
                }
            }
        } else
            Session.logMessage(logTag, "clientCallingSocket was Null");

        return false;
    }

    /**
     * data holds the fixed routing header; any variable-length generic data announced in it is
     * read from the socket next. Returns OK when the phone is reserved, Busy when a call is
     * already active, and Error on any exception, including an address of invalid length.
     */
    public NodeStatus ServerRouting(TCPSocket serverRoutingSocket, byte[] data) {
        NodeStatus resultValue;
        try {
            Session.logMessage(logTag, "(3) Starting ServerRouting...");
            ServerRouting serverRouting = new ServerRouting(data);
            short dataSize = serverRouting.getGenericDataSize();
            // A size of zero or less means no generic data follows, so nothing more is read before
            // the routing details are used.
            if (dataSize > 0) {
                byte[] geniricDataBytes = new byte[dataSize];
                Session.logMessage(logTag, "(4) Receive routing data...");

                serverRoutingSocket.Receive(geniricDataBytes, geniricDataBytes.length,
                        TCPSocket.ReceiveTimeout);

                DataMessageObfuscator obfuscator = new DataMessageObfuscator();
                // The received bytes are decoded by the helper created above and read as UTF-8
                // text before ServerRouting parses them.
                serverRouting.parseGenericData(new String(obfuscator.deObfuscateByteArray(geniricDataBytes), "UTF-8"));
            }

            routingType = serverRouting.getRoutingType();
            callDetails.SetPhoneNumber(serverRouting.getUserId());

            TelephonyManager telephonyManager = (TelephonyManager) Session.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            // Only accept when neither a VoIP call nor a phone call is in progress
            if (!Session.IsRinging() && !Session.IsCallInProgress()
                    && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                // Reset coef values
                Session.lowCoef = 0.0f;
                Session.mediumCoef = 0.0f;
                Session.highCoef = 0.0f;

                // Reserve the phone, echo the conversation id and keep the caller's details
                Session.logMessage(logTag, "(4) Send reserved...");
                // The reply is the status byte followed by the conversation ID as 8 little-endian
                // bytes, e.g. ID 1 is sent as 01 00 00 00 00 00 00 00; the Busy branch uses the
                // same layout.
                serverRoutingSocket.Send(NodeStatus.ReservedPhone.getProtocolValue());
                byte[] longBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(serverRouting.getConversationId()).array();
                serverRoutingSocket.Send(longBytes);

                // getByAddress accepts only 4- or 16-byte addresses; any other length throws
                // UnknownHostException and the method returns Error.
                InetAddress callingAddress = InetAddress.getByAddress(serverRouting.getIpAddress());
                callDetails.SetUDPIP(callingAddress.getHostAddress());
                // These details are what Ringing later uses to open the voice server socket, so
                // ServerRouting must succeed before Ringing is called.
                callDetails.SetTcpPort(serverRouting.getTcpPort());
                callDetails.sessionId = serverRouting.getConversationId();
                callDetails.numberDialled = serverRouting.getNumberDialled();
                callDetails.terminalId = serverRouting.getTerminalId();

                // A caller permission value of -1 suppresses the custom progress media upload; any
                // other value triggers it.
                if (Session.callerAppPermissions == -1) {
                    Session.logMessage(logTag, "(5) DONT SEND PROGRESS");
                }
                else {
                    Session.logMessage(logTag, "(5) SEND PROGRESS");
                    sendCustomProgressMedia(serverRouting);
                }

                resultValue = NodeStatus.OK;
            } else {
                /* ALREADY ON A CALL, RETURN BUSY */
                serverRoutingSocket.Send(NodeStatus.Busy.getProtocolValue());
                byte[] longBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(serverRouting.getConversationId()).array();
                serverRoutingSocket.Send(longBytes);
                resultValue = NodeStatus.Busy;
            }
        } catch (UnknownHostException ex) {
            Session.logMessage(logTag, "ServerRouting", ex);
            resultValue = NodeStatus.Error;
        } catch (Exception ex) {
            Session.logMessage(logTag, "ServerRouting", ex);
            resultValue = NodeStatus.Error;
        }

        return resultValue;
    }

    /**
     * Does nothing unless the chosen media path is non-empty and ends in ".mp3" or ".spx".
     * Otherwise it builds an outgoing progress-media message to "+" plus the caller's user ID,
     * stamped with the current GMT time, marked SENDING with a fresh token, and hands it to an
     * uploader.
     */
    private void sendCustomProgressMedia(ServerRouting serverRouting) {
        String selectedMediaFilePath = Preferences.getString(Preference.ChosenCustomProgressMedia);
        if(!Strings.isNotNullAndNotEmpty(selectedMediaFilePath) ||
                (!selectedMediaFilePath.endsWith(".mp3") && !selectedMediaFilePath.endsWith(".spx"))) {
            return;
        }
        final Calendar now = GregorianCalendar.getInstance();
        String formattedDate = Convert.GetGMTString(now);
        IDbMessage justSendingMessage =
                new DbMessage("+"+String.valueOf(serverRouting.getUserId()),
                        Direction.OUTGOING,"",
                        DataMessageSegmentType.ProgressMedia.getProtocolValue(),formattedDate,MessageStatus.SENDING,
                        true, selectedMediaFilePath,"",DataMessageId.createToken(),0L,false);
        DataMessageUploaderMessaging uploader =
                new DataMessageUploaderMessaging(MainActivity.getInstance(),
                        0L,justSendingMessage,justSendingMessage.getMessageId());
        // The upload runs through the uploader's Execute, so this method returns without waiting
        // for the upload to finish.
        uploader.Execute(new Void[0]);
    }

    /**
     * Connects to the caller address and TCP port stored by ServerRouting and keeps the socket in
     * voiceServerSocket for later cancel, talking or busy signals. Starts as Error, so an
     * exception before the reply leaves Error, while one after it returns the reply already read.
     */
    public NodeStatus Ringing() {
        NodeStatus resultValue = NodeStatus.Error;
        try {
            Session.logMessage(logTag, "(7) Start Ringing");
            voiceServerSocket = new TCPSocket(callDetails.GetUDPIP(), callDetails.getTcpPort());
            Session.logMessage(logTag, "(8) Ringing socket connected");

            String userID = Preferences.getString(Preference.TerminalID);
            Ringing ringing = new Ringing(callDetails.sessionId, callDetails.numberDialled, userID);
            Session.logMessage(logTag, "(9) Send ringing data");
            voiceServerSocket.Send(ringing.getData());

            resultValue = GetReplyCode(voiceServerSocket.ReadByte());
            Session.logMessage(logTag, "(10) Reply: " + resultValue);

            if (resultValue == NodeStatus.OK) {
                // The ringing reply is read into a 1024-byte buffer that ReplyRinging then parses.
                byte[] data = new byte[1024];

                // Let's read in the first 12 bytes
                voiceServerSocket.Receive(data, 12, TCPSocket.ReceiveTimeout);
                if (voiceServerSocket.GetAvailable() > 0) {
                    Session.logMessage(logTag, "(11) Read ringing data...");
                    // The first 12 bytes are required; one extra byte is read at offset 12 only if
                    // more data is already waiting, so at most 13 bytes are used.
                    voiceServerSocket.Receive(data, 12, 1, TCPSocket.ReceiveTimeout);
                }

                Session.logMessage(logTag, "(12) Send progress...");
                // The progress byte is sent before the reply is parsed, so the server gets it even
                // if parsing fails.
                voiceServerSocket.Send((byte) 26);

                ReplyRinging replyRinging = new ReplyRinging(data);
                callDetails.SetUDPPort(replyRinging.udpPort);
                callDetails.cidType = replyRinging.cidType;
                callDetails.cid = replyRinging.cid;
                callDetails.quality = replyRinging.quality;
                callDetails.vCallIndex = replyRinging.vCallIndex;
                callDetails.SetPhoneNumber(replyRinging.cid);
                // Stored in the static field as well so code without the callDetails instance can
                // read the call index.
                CallDetails.conversationId = callDetails.vCallIndex; // save locally accessible

                Session.logMessage(logTag, callDetails.toString());
            }

        } catch (Exception ex) {
            Session.logMessage(logTag, "Ringing", ex);
        }

        return resultValue;
    }

    /**
     * Polls the ringing socket with a zero timeout; a byte equal to 5, the value
     * CancelClientCalling sends, closes the socket and returns true. A null socket also counts as
     * cancelled, while any exception returns false.
     */
    public boolean IsCallCancelled() {
        boolean result = false;
        try {

            if (voiceServerSocket != null) {

                int state = voiceServerSocket.ReadByteWithTimeout(0);

                if (state == 5) {
                    result = true;
                    voiceServerSocket.Close();
                }
            } else {
                // no voice server socket counts as cancelled
                result = true;
            }

        } catch (Exception ex) {
            Session.logMessage(logTag, "ReceiveCancel", ex);
            result = false;
        }
        return result;
    }

    /**
     * Clears the field after closing, so later IsCallCancelled calls return true and SendTalking
     * and SendBusy return 6.
     */
    public void ShutdownVoiceServerSocket() {
        try {
            // stop reading from the socket before closing it
            if (voiceServerSocket != null) {
                voiceServerSocket.ShutdownInput();
                voiceServerSocket.Close();
                voiceServerSocket = null;
            }
        } catch (Exception e) {
            Session.logMessage(logTag, "Error closing Voice Server socket.", e);
        }
    }

    /**
     * Sends a single byte 3, returning 200 on success and 6 when there is no socket or the send
     * fails. The socket is always closed and cleared afterwards, so only one of SendTalking or
     * SendBusy can reach the server per ringing socket.
     */
    public int SendTalking() throws IOException {
        int resultValue = 6;

        try {
            if (voiceServerSocket == null) {
                resultValue = 6;
                return resultValue;
            }

            voiceServerSocket.Send((byte) 3);
            resultValue = 200;
        } catch (Exception ex) {
            Session.logMessage(logTag, "SendTalking", ex);
        } finally {
            if (voiceServerSocket != null) {
                voiceServerSocket.Close();
                voiceServerSocket = null;
            }
        }

        return resultValue;
    }

    /**
     * Same pattern as SendTalking with the byte 4: 200 on success, 6 otherwise, and the socket is
     * closed and cleared on every path.
     */
    public int SendBusy() throws IOException {

        int resultValue = 6;

        try {

            if (voiceServerSocket == null) {
                resultValue = 6;
                return resultValue;
            }
            voiceServerSocket.Send((byte) 4);
            resultValue = 200;
        } catch (Exception ex) {
            Session.logMessage(logTag, "SendBusy", ex);
        } finally {
            if (voiceServerSocket != null) {
                voiceServerSocket.Close();
                voiceServerSocket = null;
            }
        }
        return resultValue;
    }

    /**
     * Reads the 4-byte little-endian salt the server sends after an OK status, e.g. bytes 01 00 00
     * 00 give salt 1, then signs it with the three stored PINs and the destination number.
     */
    private byte[] GetSignature(TCPSocket socket, long destinationExtension)
            throws NoSuchAlgorithmException, IOException {
        byte[] saltBytes = new byte[4];
        socket.Receive(saltBytes, saltBytes.length,
                TCPSocket.ReceiveTimeout);
        ByteBuffer saltBuffer = ByteBuffer.wrap(saltBytes);
        saltBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int salt = saltBuffer.getInt();

        // use current PINs
        long pin1 = Preferences.getLong(Preference.TerminalPin1);
        long pin2 = Preferences.getLong(Preference.TerminalPin2);
        long pin3 = Preferences.getLong(Preference.TerminalPin3);

        byte[] signature = LibSec.CreateSignature(pin1, pin2, pin3, salt,
                destinationExtension);
        return signature;
    }

    /**
     * Maps the raw status byte to NodeStatus; callers use getProtocolValue to compare it with 200.
     */
    public static NodeStatus GetReplyCode(byte recieveByte) {
        return NodeStatus.nodeStatusFromProtocolValue(recieveByte);
    }

    /**
     * Null returns -1. A leading "00" is dropped, every "*" is removed, then the first "+" and the
     * first "#". For "+44*123#": "+44123#", then "44123#", then "44123", giving 44123. Anything
     * else that is not a number makes parseLong throw NumberFormatException.
     */
    public static long ParseNumberDialled(String numberDialled) {
        if (numberDialled == null) {
            return -1;
        }

        if (numberDialled.startsWith("00"))
            numberDialled = numberDialled.substring(2, numberDialled.length());

        numberDialled = numberDialled.replace("*", "");

        // remove leading + if present
        numberDialled = numberDialled.replaceFirst("\\+", "");

        // remove the first # if present
        numberDialled = numberDialled.replaceFirst("#", "");

        return Long.parseLong(numberDialled);
    }

    public static Calendar ConvertDotNetToJavaDate(long dotNetTicks) {
        // Rebases the ticks to the Java epoch, then divides by 10000; e.g. TICKS_AT_EPOCH +
        // 10000000 gives 1000 ms, one second after the epoch.
        long milliseconds = (dotNetTicks - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND;
        Date date = new Date(milliseconds);

        // The calendar is set in UTC, so its fields read as GMT rather than as the phone's local
        // time.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar gmtCalendar = Calendar.getInstance(timeZone);
        gmtCalendar.setTime(date);
        return gmtCalendar;
    }

    /**
     * Returns the shared static instance, so changes made through it are seen by every ServerHub.
     */
    public NodeUserInfo GetUserInfo() {
        return userInfo;
    }

}
