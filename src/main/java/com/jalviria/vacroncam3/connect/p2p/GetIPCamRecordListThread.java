/*
 * Fetches a camera's recording list over two HTTP/1.1 exchanges on raw sockets and passes the
 * result to a Handler. run first calls getTimeZone, which sends GET /vb.htm?timezone, and keeps
 * part of an OK reply in timezone. getRecordList then converts the requested times with that
 * timezone, sends GET /recordlist.cgi, and groups the JSON records it reads into
 * aryPlayBackDataList. Both requests use the clientSocketQuery field one after the other, and both
 * discard the first two reply lines before reading the rest raw. stopSearch sets isStop from
 * another thread, which cuts the read and parse loops short and makes run report a cancel instead
 * of the list.
 */
package com.jalviria.vacroncam3.connect.p2p;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.jalviria.vacroncam3.tool.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取得錄影清單
 */
public class GetIPCamRecordListThread extends Thread {

           /**
            * Holds the connection of whichever request is running; getTimeZone and getRecordList
            * each create their own socket in it and close it, and run calls them one after the
            * other.
            */
           private Socket clientSocketQuery = null;
           private String playBack_StartTime="";
           private String playBack_EndTime="";
           private String playBack_IPAddress="";
           private String Stream_Port="";
           private String Account="";
           private String Password="";
           private Handler handler=null;
           /**
            * Sent as the payload of message 9: each key is element 1 of Util.dateAddDate2 for a
            * record's start or end, and each value is an ArrayList of record maps with keys
            * START_UTC, END_UTC, START, END, ID, TYPE and TIMEZONE.
            */
           private HashMap<String,Object> aryPlayBackDataList = new  HashMap<String,Object>();
           /**
            * Stays empty unless the timezone reply contains OK; it is passed to every Util time
            * conversion in getRecordList and copied into each record.
            */
           private String timezone="";
           /**
            * Written by stopSearch on the caller's thread and read by this thread's loops, hence
            * volatile.
            */
           private volatile boolean isStop=false;
           private String channel = "0";

           /**
            * Only stores the arguments; no network work happens until start runs run on the new
            * thread. The start time is both converted for the query and compared with each
            * record's converted start and end when grouping.
            */
           public GetIPCamRecordListThread (String playBack_IPAddress,String Stream_Port,String Account,String Password,String aPlayBackStartTime,String aPlayBackEndTime,Handler handler,String channel)
           {
                  this.playBack_StartTime=aPlayBackStartTime;
                  this.playBack_EndTime=aPlayBackEndTime;
                  Log.i("TAG","playBack_StartTime :"+this.playBack_StartTime);
                  Log.i("TAG","playBack_EndTime :"+this.playBack_EndTime);
                  this.playBack_IPAddress=playBack_IPAddress ;
                  this.Stream_Port=Stream_Port;
                  this.Account=Account;
                  this.Password=Password;
                  this.handler=handler;
                  this.channel=channel;
           }


           /**
            * The order matters: the list request and the record conversions need timezone, which
            * getTimeZone supplies first. The method ends by sending one message, what 9 with the
            * map, which is empty if the list request failed, or what 20 with no payload.
            */
           public void run()
           {
                  String result="";
                  //取得 TimeZone
                  result = getTimeZone();

                  // getTimeZone returns "0" when nothing was read, which fails this test and
                  // leaves timezone empty; on success the second piece of the split on '=' is
                  // kept.
                  if (result!=null && result.indexOf("OK")>=0)
                  {
                         String [] rtnData =result.split("=");
                         timezone=rtnData[1];
                         Log.i("TAG","rtnValue 101:"+timezone);
                  }


                  getRecordList();

                  // isStop is read only after getRecordList returns, so a stop requested at any
                  // time before this point yields message 20 even if the list was complete.
                  if (!isStop)
                  {
                         Message msg01 = new Message();
                         msg01.what = 9;
                         msg01.obj  = aryPlayBackDataList;
                         handler.sendMessage(msg01);
                  }else
                         {
                         Message msg01 = new Message();
                         msg01.what = 20;
                         handler.sendMessage(msg01);
                  }
           }


           // 取得 Record List
           private void getRecordList()
           {
                  InputStream input = null;
                  OutputStream output = null;
                  // 153600-byte buffer, first used by SocketRecvLine for the header lines, and
                  // replaced below if more data is waiting than it can hold.
                  byte[] buff = new byte[1024*150];

                  try
                  {
                         clientSocketQuery= new Socket();

                         SocketAddress pServerAddr = null;
                         pServerAddr = new InetSocketAddress(playBack_IPAddress,Integer.valueOf(Stream_Port).intValue());
                         // Connecting times out after 3000 ms; a failure throws into the catch
                         // below and leaves the map empty.
                         clientSocketQuery.connect(pServerAddr,3000);

                         input = clientSocketQuery.getInputStream();
                         output = clientSocketQuery.getOutputStream();

                         // Account:Password is Base64-encoded without line breaks for the Basic
                         // Authorization header.
                         String src = Account + ":" + Password;
                         String enc = new String(Base64.encode(src.getBytes(),Base64.NO_WRAP));
                         // Both times go through Util.dateMinUTCDate with the fetched timezone
                         // before entering the query, and 9999 is sent as maxcount.
                         output.write(InitRequest(playBack_IPAddress, enc,Util.dateMinUTCDate(playBack_StartTime,timezone),Util.dateMinUTCDate(playBack_EndTime,timezone),"9999",channel));

                         int statusCode=0;
                         // Both of the first two reply lines must be non-empty or nothing is read.
                         // statusCode keeps the second line's length, so the read loop below
                         // starts with a positive value.
                         if ((SocketRecvLine(input, buff, buff.length)>0) && ((statusCode=SocketRecvLine(input, buff, buff.length))>0))
                         {
                                Thread.sleep(500);
                                // The following loop polls available every 200 ms until two polls
                                // show no growth, stopSearch, or 50 rounds; e.g. counts 4000,
                                // 9000, 9000 end it after two rounds. idleCount carries over into
                                // the read loop, so both loops share the 50 rounds.
                                int count1 = input.available();
                                int lastCount = 0;
                                int idleCount = 0;

                                // wait while the number of available bytes keeps growing
                                while ((lastCount < count1) && !isStop && (idleCount < 50))
                                {
                                       Thread.sleep(200);
                                       int newCount = input.available();
                                       if (newCount==-1)
                                       {
                                              count1 = newCount;
                                              break;
                                       }
                                       idleCount++;
                                       lastCount = count1;
                                       count1 = newCount;
                                }

                                // The buffer grows only when more bytes wait than it holds, to
                                // that count plus 10240; e.g. 200000 available gives a 210240-byte
                                // buffer.
                                if (buff.length < count1)
                                {
                                       int newLen = count1+1024*10;
                                       buff = new byte[newLen];
                                }

                                // rlen3 is the total read so far. Once the buffer is full, each
                                // read asks for 0 bytes and returns 0. The loop also ends when
                                // nothing more arrives within 3 s, the round limit, or stopSearch.
                                int rlen3 = 0;
                                // Each read blocks at most 3000 ms; the timeout is caught inside
                                // the loop so the bytes already in buff are still parsed.
                                clientSocketQuery.setSoTimeout(3000);
                                while ((statusCode > 0) && !isStop && (idleCount < 50))
                                {
                                       try {
                                              statusCode = input.read(buff, rlen3, buff.length - rlen3);
                                       } catch (java.net.SocketTimeoutException te) {
                                              // a kept-alive connection never closes
                                              break;
                                       }
                                       // A negative count means the server closed the stream;
                                       // rlen3 keeps the total read before it.
                                       if (statusCode <0)
                                              break;

                                       rlen3+=statusCode;
                                       Thread.sleep(200);
                                       idleCount++;
                                }
                                // Only the bytes actually read are copied and decoded with the
                                // platform default charset, and Util.replaceBlank is applied
                                // before JSON parsing.
                                int contentLength = rlen3;

                                byte[] buf = new byte[contentLength];
                                System.arraycopy(buff, 0, buf, 0, contentLength);
                                String data="";
                                if (contentLength > 0)
                                {
                                       data = Util.replaceBlank(new String(buf));

                                       // The body must be a JSON object whose recordlist array
                                       // holds items with string fields start, end, id and type. A
                                       // missing field or a non-string value throws, which ends
                                       // parsing; records grouped before it stay in the map and
                                       // are still sent.
                                       JSONObject json = new JSONObject(data);
                                       JSONArray check = json.getJSONArray("recordlist");

                                       for (int j=0; j<check.length(); j++)
                                       {
                                              // Checked per record so stopSearch cuts a long list
                                              // short; run then sends 20 regardless of what was
                                              // grouped.
                                              if (isStop)
                                                     break;

                                              JSONObject checkobj = check.getJSONObject(j);
                                              ArrayList<HashMap<String, String> > dataList = new ArrayList<HashMap<String, String> >();
                                              HashMap<String, String> datainfo = new HashMap<String, String>();
                                              String star= (String)checkobj.get("start");
                                              String end= (String)checkobj.get("end");
                                              // Util.dateAddDate2 converts each time with
                                              // timezone; element 0 is stored and compared with
                                              // the requested start, element 1 is the grouping
                                              // key.
                                              String[] rStar = Util.dateAddDate2(star,timezone);
                                              String[] rEnd =Util.dateAddDate2(end,timezone);
                                              // The raw UTC text is kept with T replaced by + and
                                              // Z removed, e.g. "T08:30:00Z" becomes "+08:30:00".
                                              datainfo.put("START_UTC",star.replaceAll("T","+").replaceAll("Z", ""));
                                              datainfo.put("END_UTC",end.replaceAll("T","+").replaceAll("Z", ""));
                                              datainfo.put("START",rStar[0]);
                                              datainfo.put("END",rEnd[0]);
                                              datainfo.put("ID",(String)checkobj.get("id"));
                                              // Type codes map as 0 to "0", 1 to "M", 2 and 4 to
                                              // "A"; any other code also becomes "0".
                                              if (((String)checkobj.get("type")).equals("0"))
                                                     datainfo.put("TYPE", "0");
                                              else
                                                     if (((String)checkobj.get("type")).equals("1"))
                                                            datainfo.put("TYPE", "M");
                                                     else
                                                            if (((String)checkobj.get("type")).equals("2"))
                                                                   datainfo.put("TYPE", "A");
                                                            else
                                                                   if (((String)checkobj.get("type")).equals("4"))
                                                                          datainfo.put("TYPE", "A");
                                                                   else
                                                                          datainfo.put("TYPE", "0");
                                              datainfo.put("TIMEZONE",timezone);


                                              Object aObj =aryPlayBackDataList.get(rStar[1]);
                                              Object bObj =aryPlayBackDataList.get(rEnd[1]);
                                              // A new group is keyed by the start time if
                                              // Util.compare accepts it against the requested
                                              // start, otherwise by the end time. If neither
                                              // passes, the record is dropped. When either key
                                              // already exists, the record is appended to the list
                                              // stored under the start key, or under the end key
                                              // if the start key is absent.
                                              if ((aObj==null)&&(bObj==null))
                                              {
                                                     dataList.add(datainfo);
                                                     if (Util.compare(rStar[0], playBack_StartTime))
                                                            aryPlayBackDataList.put(rStar[1],dataList);
                                                     else
                                                            if (Util.compare(rEnd[0], playBack_StartTime))
                                                                   aryPlayBackDataList.put(rEnd[1],dataList);
                                              }
                                              else
                                                     ((ArrayList<HashMap<String, String> >)(aObj!=null ? aObj : bObj)).add(datainfo);
                                       }
                                }
                         }

                         // On the normal path streams and socket close here; setting input and
                         // clientSocketQuery to null keeps the finally block from closing those
                         // two again.
                         input.close();
                         input =null;
                         output.close();
                         clientSocketQuery.close();
                         clientSocketQuery=null;
                  }
                  catch (Exception e)
                  {
                         // Any failure lands here: connect, request text over 500 bytes, read or
                         // JSON errors. It only logs, and the map keeps whatever was added before
                         // the failure.
                         Log.d("TAG",e.getMessage());
                  } finally {
                         // Closes whatever the failing path left open; errors while closing are
                         // ignored.
                         try
                         {
                                if (input!=null)
                                       input.close();
                                if (output!=null)
                                       output.close();
                                if (clientSocketQuery!=null)
                                       clientSocketQuery.close();

                         }
                         catch (Exception e)
                         {
                         }
                  }
           }



           // 取得 TimeZone
           private String getTimeZone()
           {
                  InputStream input = null;
                  OutputStream output = null;
                  byte[] buff = new byte[8192];
                  // Returned unchanged when the connection, request or read fails or reads
                  // nothing, so run's OK test rejects it.
                  String data="0";
                  try
                  {

                         clientSocketQuery= new Socket();
                         SocketAddress pServerAddr = null;

                         pServerAddr = new InetSocketAddress(playBack_IPAddress,Integer.valueOf(Stream_Port).intValue());
                         clientSocketQuery.connect(pServerAddr,3000);

                         input = clientSocketQuery.getInputStream();
                         output = clientSocketQuery.getOutputStream();

                         String src = Account + ":" + Password;
                         String enc = new String(Base64.encode(src.getBytes(),Base64.NO_WRAP));
                         output.write(InitTimeZoneRequest(playBack_IPAddress, enc));

                         // As in getRecordList, the first two reply lines must be non-empty and
                         // are discarded.
                         if ((SocketRecvLine(input, buff, buff.length)>0) && (SocketRecvLine(input, buff, buff.length)>0))
                         {
                                Thread.sleep(500);
                                int contentLength = 0;
                                // After a 500 ms pause one read of at most 8192 bytes takes the
                                // body; only the bytes this single read returns are used.
                                int rlen2 = input.read(buff, 0, buff.length);
                                contentLength = rlen2;

                                if (contentLength > 0)
                                {
                                       byte[] buf = new byte[contentLength];
                                       System.arraycopy(buff, 0, buf, 0, contentLength);
                                       data = Util.replaceBlank(new String(buf));
                                       Log.i("TAG", "data23:"+data);
                                }
                         }

                         input.close();
                         output.close();
                         clientSocketQuery.close();
                         clientSocketQuery=null;
                  }
                  catch (Exception e)
                  {
                         Log.d("TAG",e.getMessage());
                  } finally {
                         try
                         {
                                if (input!=null)
                                       input.close();

                                if (output!=null)
                                       output.close();

                                if (clientSocketQuery!=null)
                                       clientSocketQuery.close();

                         }
                         catch (Exception e)
                         {
                         }
                  }



                  return data;
           }




           /**
            * Reads one line byte by byte into buff after zeroing its first len bytes. A CR is
            * overwritten by the next byte because i does not advance, and the LF is replaced by 0,
            * so the return is the line length without CRLF: "HTTP/1.1 200 OK\r\n" returns 15. An
            * empty line returns 0, end of stream or an exception returns -1, and a line that fills
            * len bytes returns len.
            */
           private int SocketRecvLine(InputStream in, byte[] buff, int len)
           {
                  for (int i = 0; i < len; i++)
                         buff[i] = 0;

                  int i = 0;
                  while (i < len)
                  {
                         try
                         {
                                int num = in.read(buff, i, 1);
                                if (num > 0)
                                {
                                       if (buff[i] == 10)
                                       {
                                              buff[i] = 0;
                                              return i;
                                       }
                                       else
                                              if (buff[i] != 13)
                                                     i++;
                                }
                                else
                                       return  -1;
                         }
                         catch (Exception e)
                         {
                                e.printStackTrace();
                                return -1;
                         }
                  }
                  return i;
           }

           /**
            * Builds the list request with Basic credentials acc, a Host header of ServerPortName
            * and a closing blank line. The text is copied into a 500-byte zero-filled array and
            * all 500 bytes are written, so NUL padding follows the request; text longer than 500
            * bytes makes System.arraycopy throw IndexOutOfBoundsException.
            */
           private byte[] InitRequest(String ServerPortName, String acc, String TimeStart, String TimeEnd,String  MaxReport,String channel)
           {
                  String content =
                          "GET /recordlist.cgi?starttime="+TimeStart+"&endtime="+TimeEnd+"&channel="+channel+"&maxcount="+MaxReport+" HTTP/1.1"+ "\r\n" + "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*"+ "\r\n" + "User-Agent: VacronViewer for Android"+ "\r\n" + "Authorization: Basic " + acc+ "\r\n" + "Host: " + ServerPortName+ "\r\n"+ "Connection: Keep-Alive"+ "\r\n"+ "\r\n";
                  byte[] bsend = new byte[500];
                  for (int i = 0; i < 500; i++)
                         bsend[i] = 0;
                  System.arraycopy(content.getBytes(), 0, bsend, 0, content.getBytes().length);
                  return bsend;
           }


           /**
            * Same framing as InitRequest for GET /vb.htm?timezone: padded with zeros to 500 bytes,
            * and text past 500 bytes throws.
            */
           private byte[] InitTimeZoneRequest(String ServerPortName, String acc)
           {

                  String content =
                          "GET /vb.htm?timezone HTTP/1.1\r\n" +
                                    "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*\r\n" +
                                    "User-Agent: VacronViewer for Android" +"\r\n" +
                                    "Authorization: Basic " +acc+ "\r\n" +
                                    "Host: " + ServerPortName + "\r\n" +
                                    "Connection: Keep-Alive\r\n\r\n";


                  byte[] bsend = new byte[500];
                  for (int i = 0; i < 500; i++)
                         bsend[i] = 0;
                  System.arraycopy(content.getBytes(), 0, bsend, 0, content.getBytes().length);
                  return bsend;
           }


           /**
            * Only sets the flag; a blocked socket call is not interrupted, and the flag takes
            * effect at the next loop check or in run.
            */
           public void stopSearch()
           {
                  isStop = true;
           }


}
