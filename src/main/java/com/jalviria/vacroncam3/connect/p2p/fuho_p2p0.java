/*
 * Sends one p2p0 datagram to a server over a caller-supplied UDP socket and returns the server's
 * reply as text. process_p2p0 joins M, I, K and D fields with Util.VCP_SPLIT_CHAR, where D is this
 * device's IP and the socket's local port. It wraps them in a VCP header carrying their length,
 * sends once and waits up to TIMEOUT ms. An empty string means no reply or an error.
 */
package com.jalviria.vacroncam3.connect.p2p;

import android.app.Activity;
import android.util.Log;

import com.jalviria.vacroncam3.tool.Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class fuho_p2p0 {

        private final int TIMEOUT=3000;
        private String server_ip="";
        private String server_port="";
        private String device_id="";
        private String tokenid="";
        DatagramSocket ds=null;
        Activity m_Activity;

        /**
         * The socket belongs to the caller: this class sends and receives on it but never closes
         * it. Without an Activity, process_p2p0 uses the no-argument Util.getMyIp.
         */
        public fuho_p2p0(String server_ip,String server_port,String device_id,String tokenid,DatagramSocket ds) {
            this.server_ip=server_ip;
            this.server_port=server_port;
            this.device_id=device_id;
            this.tokenid=tokenid;
            this.ds=ds;
        }

        public fuho_p2p0(String server_ip,String server_port,String device_id,String tokenid,DatagramSocket ds,Activity Act) {
            this.server_ip=server_ip;
            this.server_port=server_port;
            this.device_id=device_id;
            this.tokenid=tokenid;
            this.ds=ds;
            this.m_Activity=Act;
        }


        public String process_p2p0() {
            String local_ip ="";
            String local_port="0";
            byte[] buf = new byte[1024];
            String resData="";

            if (m_Activity!=null)
                local_ip=Util.getMyIp(m_Activity);
            else
                local_ip=Util.getMyIp();

            local_port=String.valueOf(ds.getLocalPort()) ;
            String m_VCP_SPLIT_CHAR =new String(Util.VCP_SPLIT_CHAR);
            String s = "";
            s+="M:p2p0"+ m_VCP_SPLIT_CHAR+"";
            s+="I:"+device_id+""+m_VCP_SPLIT_CHAR+"";
            s+="K:"+tokenid+""+m_VCP_SPLIT_CHAR+"";
            // The D field ends the body with no separator after it.
            s+="D:"+local_ip+":"+local_port+"";

            String sData="";
            sData+="VCP"+m_VCP_SPLIT_CHAR+"";
            // L counts the characters of s, separators included, not the encoded bytes.
            sData+="L:"+s.length()+""+m_VCP_SPLIT_CHAR+"";
            sData+=""+s+"";


            Log.i("TAG", "VCP 002 process_p2p0 resData: "+sData );

            try
            {
                Log.i("TAG", "VCP 001 process_p2p0 server_ip: "+server_ip+",port:"+server_port );
                InetAddress ia = InetAddress.getByName(server_ip);
                DatagramPacket dp_send = new DatagramPacket(sData.getBytes(), sData.getBytes().length, ia, Integer.valueOf(server_port).intValue());
                DatagramPacket dp_receive = new DatagramPacket(buf, 1024);


                DatagramSocket ds01 = ds;
                // The timeout is set on the caller's socket, so it stays at 3000 ms after this
                // method returns.
                ds01.setSoTimeout(TIMEOUT);
                int tries = 0;
                boolean receivedResponse = false;
                // With maxTries at 1 there is one send and one wait; a timeout ends the loop with
                // receivedResponse false.
                int maxTries=1;

                while((!receivedResponse) && (tries < maxTries))
                {
                    ds01.send(dp_send);

                    try{

                        ds01.receive(dp_receive);

                        Log.i("TAG", "003 process_p2p0 receive IP:"+dp_receive.getAddress().getHostAddress()+","+String.valueOf(dp_receive.getPort())+"" );
                        receivedResponse = true;

                    }catch(Exception e){
                        tries += 1;
                        Log.i("TAG", "Time out,"+(maxTries - tries)+" more tries..." );
                    }

                }

                // Only the received length is decoded, with the default charset, so older bytes in
                // buf are ignored.
                if(receivedResponse)
                    resData= new String(dp_receive.getData(),0,dp_receive.getLength());
                else
                    Log.i("TAG", "process_p2p0 No response -- give up." );

            }
            catch (Exception stun_ie)
            {
                stun_ie.printStackTrace();

            }

            return resData;

        }


    }
