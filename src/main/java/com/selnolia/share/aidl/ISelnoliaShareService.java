/*
 * Defines a nine-method remote interface for reading and setting screen rotation, scale and
 * resolution across processes over Android Binder. Stub is the receiving side: onTransact maps
 * each transaction code to one method, reads its argument, runs it, then writes a no-exception
 * marker followed by the result. Proxy is the calling side: each method writes the interface token
 * and argument, transacts synchronously, rethrows any remote exception and reads the result.
 * Booleans travel as int 1 or 0, and the codes and field order must match on both sides.
 */
package com.selnolia.share.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ISelnoliaShareService
extends IInterface{

	/**
	 * 设置屏幕旋转
	 * @param urotation_type 屏幕旋转角度
	 */
	public abstract boolean setScreenRotation(int urotation_type)
			throws RemoteException;
	
	/**
	 * 获得屏幕旋转角度
	 */
	public abstract int getScreenRotation() throws RemoteException;
	
	/**
	 * 设置屏幕缩放
	 * @param uscale_type 屏幕缩放类型
	 */
	public abstract boolean setScreenScale(int uscale_type) throws RemoteException;
	
	/**
	 * 获得屏幕缩放
	 */
	public abstract int getScreenScale() throws RemoteException;
	
	/**
	 * 设置分辨率
	 * @param uresolution_type 分辨率顺序值
	 */
	public abstract boolean setResolution(int uresolution_type)
			throws RemoteException;
	
	/**
	 * 获得分辨率列表
	 */
	public abstract String[] getResolutionList() throws RemoteException;
	
	/**
	 * 获得当前分辨率
	 */
	public abstract int getResolution() throws RemoteException;
	
	/**
	 * 获得当前分辨率标识
	 */
	public abstract String getResolutionFlag()
			throws RemoteException;
	
	/**
	 * 设置分辨率
	 * @param resolution_flag 分辨率标识
	 */
	public abstract boolean setResolutionByFlag(String resolution_flag)
			throws RemoteException;


	public static abstract class Stub extends Binder
	implements ISelnoliaShareService{
		/**
		 * The descriptor is both the key under which a local Stub registers itself and the token
		 * each call's data must start with, so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.selnolia.share.aidl.ISelnoliaShareService";
		/**
		 * Codes start at 1, matching IBinder.FIRST_CALL_TRANSACTION, and each picks one method; a
		 * caller and a server built with different numbering would invoke the wrong method.
		 */
		static final int TRANSACTION_setScreenRotation = 1;
		static final int TRANSACTION_getScreenRotation = 2;
		static final int TRANSACTION_setScreenScale = 3;
		static final int TRANSACTION_getScreenScale = 4;
		static final int TRANSACTION_setResolution = 5;
		static final int TRANSACTION_getResolutionList = 6;
		static final int TRANSACTION_getResolution = 7;
		static final int TRANSACTION_getResolutionFlag = 8;
		static final int TRANSACTION_setResolutionByFlag = 9;

		/**
		 * Registering this object under the descriptor lets asInterface in the same process find
		 * it and skip the Proxy.
		 */
		public Stub(){
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * 获得远程服务接口
		 */
		public static ISelnoliaShareService asInterface(IBinder binder){
			if (binder == null){
				return null;
			}
			// A binder from the same process returns the registered Stub, so calls run directly; a
			// remote binder returns null here and is wrapped in a Proxy that goes through
			// transact.
			IInterface localIInterface = binder.queryLocalInterface(DESCRIPTOR);
			if ((localIInterface == null) || (!(localIInterface instanceof ISelnoliaShareService))){
				return new Proxy(binder);
			}
			return (ISelnoliaShareService)localIInterface;
		}

		/**
		 * Stub is its own binder, while Proxy returns the remote binder it wraps.
		 */
		public IBinder asBinder(){
			return this;
		}

		/**
		 * Unknown codes go to Binder's default handling; INTERFACE_TRANSACTION answers a
		 * descriptor query.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
				throws RemoteException{
			switch (code){
				default:
					return super.onTransact(code, data, reply, flag);
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_setScreenRotation:
					// enforceInterface reads the leading token and throws SecurityException if it
					// does not match the descriptor, so a call meant for another interface is
					// rejected before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					boolean setScreenRotation = setScreenRotation(data.readInt());
					// The no-exception marker must come before the result because Proxy calls
					// readException before reading the value.
					reply.writeNoException();
					// For example a true result is written as 1, and Proxy turns any non-zero int
					// back into true.
					reply.writeInt(setScreenRotation?1:0);
					return true;
				case TRANSACTION_getScreenRotation:
					data.enforceInterface(DESCRIPTOR);
					int getScreenRotation = getScreenRotation();
					reply.writeNoException();
					reply.writeInt(getScreenRotation);
					return true;
				case TRANSACTION_setScreenScale:
					data.enforceInterface(DESCRIPTOR);
					boolean setScreenScale = setScreenScale(data.readInt());
					reply.writeNoException();
					reply.writeInt(setScreenScale ? 1 : 0);
					return true;
				case TRANSACTION_getScreenScale:
					data.enforceInterface(DESCRIPTOR);
					int getScaleType = getScreenScale();
					reply.writeNoException();
					reply.writeInt(getScaleType);
					return true;
				case TRANSACTION_setResolution:
					data.enforceInterface(DESCRIPTOR);
					boolean setResolution = setResolution(data.readInt());
					reply.writeNoException();
					reply.writeInt(setResolution ? 1 : 0);
					return true;
				case TRANSACTION_getResolutionList:
					data.enforceInterface(DESCRIPTOR);
					String[] resolutionList  = getResolutionList();
					reply.writeNoException();
					// The array is written with its length first, so a null array arrives as null
					// from createStringArray on the other side.
					reply.writeStringArray(resolutionList);
					return true;
				case TRANSACTION_getResolution:
					data.enforceInterface(DESCRIPTOR);
					int getResolution  = getResolution();
					reply.writeNoException();
					reply.writeInt(getResolution);
					return true;
				case TRANSACTION_getResolutionFlag:
					data.enforceInterface(DESCRIPTOR);
					String getResolutionFlag  = getResolutionFlag();
					reply.writeNoException();
					reply.writeString(getResolutionFlag);
					return true;
				case TRANSACTION_setResolutionByFlag:
					data.enforceInterface(DESCRIPTOR);
					boolean setResolutionByFlag  = setResolutionByFlag(data.readString());
					reply.writeNoException();
					reply.writeInt(setResolutionByFlag ? 1 : 0);
					return true;
			}
		}

		/**
		 * Proxy holds only the remote binder; every method obtains two parcels and recycles them
		 * in finally, so they go back to the pool even when transact or readException throws.
		 */
		private static class Proxy implements ISelnoliaShareService {
			private IBinder mRemote;

			Proxy(IBinder remote){
				this.mRemote = remote;
			}

			public IBinder asBinder(){
				return this.mRemote;
			}

			public String getInterfaceDescriptor(){
				return ISelnoliaShareService.Stub.DESCRIPTOR;
			}

			public boolean setScreenRotation(int urotation_type) throws RemoteException{
				boolean result = false;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try{
					// The token goes first because Stub's enforceInterface reads it before the
					// argument.
					_data.writeInterfaceToken(ISelnoliaShareService.Stub.DESCRIPTOR);
					_data.writeInt(urotation_type);
					// Flag 0 makes the call synchronous: transact blocks until the reply parcel is
					// filled.
					this.mRemote.transact(TRANSACTION_setScreenRotation, _data,
							_reply, 0);
					// readException rethrows an exception written by the remote side, so the
					// method throws instead of returning false in that case.
					_reply.readException();
					result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}

			public int getScreenRotation() throws RemoteException{
				int result = 0;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try{
					_data.writeInterfaceToken(ISelnoliaShareService.Stub.DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getScreenRotation, _data,
							_reply, 0);
					_reply.readException();
					result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}

			@Override
			public boolean setScreenScale(int uscale_type) throws RemoteException {
				boolean result = false;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try{
					_data.writeInterfaceToken(ISelnoliaShareService.Stub.DESCRIPTOR);
					_data.writeInt(uscale_type);
					this.mRemote.transact(TRANSACTION_setScreenScale, _data,
							_reply, 0);
					_reply.readException();
					result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}

			@Override
			public int getScreenScale() throws RemoteException {
				int result = 0;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(ISelnoliaShareService.Stub.DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getScreenScale, _data, _reply, 0);
					_reply.readException();
					result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}

			@Override
			public boolean setResolution(int uresolution_type)
					throws RemoteException {
				
				boolean result = false;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(ISelnoliaShareService.Stub.DESCRIPTOR);
					_data.writeInt(uresolution_type);
					this.mRemote.transact(TRANSACTION_setResolution, _data, _reply, 0);
					_reply.readException();
					result = _reply.readInt() != 0;
				} 
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}

			@Override
			public String[] getResolutionList() throws RemoteException {
				String[] result = null;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(ISelnoliaShareService.Stub.DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getResolutionList, _data, _reply, 0);
					_reply.readException();
					// createStringArray pairs with writeStringArray in Stub and yields null when
					// the service sent a null array.
					result = _reply.createStringArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}

			@Override
			public int getResolution() throws RemoteException {
				int result = 0;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(ISelnoliaShareService.Stub.DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getResolution, _data, _reply, 0);
					_reply.readException();
					result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}

			@Override
			public String getResolutionFlag() throws RemoteException {
				String result = null;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(ISelnoliaShareService.Stub.DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getResolutionFlag, _data, _reply, 0);
					_reply.readException();
					result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}

			@Override
			public boolean setResolutionByFlag(String resolution_flag) throws RemoteException {
				
				boolean result = false;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(ISelnoliaShareService.Stub.DESCRIPTOR);
					// A null flag is carried as a null string, and readString in Stub hands null
					// to setResolutionByFlag.
					_data.writeString(resolution_flag);
					this.mRemote.transact(TRANSACTION_setResolutionByFlag, _data, _reply, 0);
					_reply.readException();
					result = (_reply.readInt() != 0);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}


		}
	}
}
