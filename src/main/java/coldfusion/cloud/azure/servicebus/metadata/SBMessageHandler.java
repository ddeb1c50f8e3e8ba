/*
 * Adapts two script closures to the Service Bus IMessageHandler interface, for either a
 * subscription or a queue. Each constructor clones the page and fusion contexts and then builds an
 * anonymous handler. onMessageAsync turns the message into a struct and runs onSuccess with it and
 * the target, and notifyException runs onError with the exception and the same target. Both wrap
 * the closure in a CallableUDFMethod and hand it to the shared Executor; getJavaMessageHandler
 * returns the handler.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.Executor;
import coldfusion.cloud.azure.servicebus.ServiceBusAPIException;
import coldfusion.cloud.azure.servicebus.ServiceBusQueue;
import coldfusion.cloud.azure.servicebus.ServiceBusSubscription;
import coldfusion.cloud.util.CloudDeserializationUtil;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Closure;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.async.CallableUDFMethod;

import com.microsoft.azure.servicebus.ExceptionPhase;
import com.microsoft.azure.servicebus.IMessage;
import com.microsoft.azure.servicebus.IMessageHandler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public class SBMessageHandler  {

	private Closure onSuccess;
	private Closure onError;
	/**
	 * Holds the clone of the caller's page context, pointed at the cloned fusion context, so that
	 * callbacks run later against this pair.
	 */
	NeoPageContext pageContext;
	RequestMonitorData rmd;
	FusionContext fusionContext;
	/**
	 * Only one of subscription and queue is set, depending on which constructor ran; the other
	 * stays null.
	 */
	ServiceBusSubscription subscription;
	ServiceBusQueue queue;
	IMessageHandler javaMessageHandler;
	ExecutorService executorService;
	
	
	
	
	public SBMessageHandler(Closure onSuccess, Closure onError, 
			FusionContext fcontext,
			NeoPageContext pageContext,
			ServiceBusSubscription serviceBusSubscription,
			RequestMonitorData rmd) {
		super();
		this.onSuccess = onSuccess;
		this.onError = onError;
		try {
			// Clones the page context, the fusion context and its hidden scope, then points the
			// cloned page context at the cloned fusion context, so that each CallableUDFMethod
			// gets a matching pair.
			this.pageContext = (NeoPageContext) pageContext.clone();
			this.fusionContext = (FusionContext) fcontext.clone();
			this.fusionContext.hiddenScope =  (Scope) fcontext.hiddenScope.clone();
			this.pageContext.setFusionContext(this.fusionContext);
		} catch (Exception e) {
			// If any clone step throws, both fields fall back to the caller's own objects, even
			// when the page context clone had already succeeded, so the two always stay paired.
			this.pageContext = pageContext;
			this.fusionContext = fcontext;
		}
		this.subscription = serviceBusSubscription;
		this.rmd = rmd;
		this.javaMessageHandler = new IMessageHandler(){

			@Override
			public CompletableFuture<Void> onMessageAsync(IMessage message) {
				
				try {
					Object[] args = new Object[2];
					
					// args[0] is the message as a struct and args[1] is the subscription; these
					// are the two arguments onSuccess receives.
					args[0] = CloudDeserializationUtil.INSTANCE.beanToStruct(message);
					
					args[1] = subscription;

					
					CallableUDFMethod callable = new CallableUDFMethod( onSuccess, args, fusionContext, SBMessageHandler.this.pageContext, rmd );
					
					
					// The returned future completes only after onSuccess has run, and fails with
					// the closure's exception if it throws.
					return submit(callable);
				} catch (Throwable ex) {
					// Any failure while building the arguments or submitting the task is rethrown,
					// wrapped in a ServiceBusAPIException.
					throw new ServiceBusAPIException("Error while calling the messageHandler ", ex);
				}
				
			}

			@Override
			public void notifyException(Throwable ex, ExceptionPhase phase) {
				try {
					Object[] args = new Object[2];
					
					args[0] = ex;
					
					args[1] = subscription;

					
					// onError receives the exception and the subscription.
					CallableUDFMethod callable = new CallableUDFMethod( onError, args, fusionContext, SBMessageHandler.this.pageContext, rmd );
					
					
					// Nothing waits on this task: notifyException returns as soon as the callable
					// is handed to the Executor.
					Executor.getInstance().submit(callable);

				} catch (Throwable ex1) {
					throw new ServiceBusAPIException("Error while calling the messageHandler ", ex1);
				}
			}
			
		};
		
	}
	
	
	/**
	 * Same setup as the subscription constructor, except that the queue is the second argument
	 * given to both closures.
	 */
	public SBMessageHandler(Closure onSuccess, Closure onError, 
			FusionContext fcontext,
			NeoPageContext pageContext,
			ServiceBusQueue serviceBusQueue,
			RequestMonitorData rmd) {
		super();
		this.onSuccess = onSuccess;
		this.onError = onError;
		try {
			this.pageContext = (NeoPageContext) pageContext.clone();
			this.fusionContext = (FusionContext) fcontext.clone();
			this.fusionContext.hiddenScope =  (Scope) fcontext.hiddenScope.clone();
			this.pageContext.setFusionContext(this.fusionContext);
		} catch (Exception e) {
			this.pageContext = pageContext;
			this.fusionContext = fcontext;
		}
		this.queue = serviceBusQueue;
		this.rmd = rmd;
		this.javaMessageHandler = new IMessageHandler(){

			@Override
			public CompletableFuture<Void> onMessageAsync(IMessage message) {
				
				try {
					Object[] args = new Object[2];
					
					args[0] = CloudDeserializationUtil.INSTANCE.beanToStruct(message);
					
					// The queue takes the place of the subscription as onSuccess's second
					// argument.
					args[1] = queue;

					
					CallableUDFMethod callable = new CallableUDFMethod( onSuccess, args, fusionContext, SBMessageHandler.this.pageContext, rmd );
					
					
					return submit(callable);
				} catch (Throwable ex) {
					throw new ServiceBusAPIException("Error while calling the messageHandler ", ex);
				}
				
			}

			@Override
			public void notifyException(Throwable ex, ExceptionPhase phase) {
				try {
					Object[] args = new Object[2];
					
					args[0] = ex;
					
					args[1] = queue;

					
					CallableUDFMethod callable = new CallableUDFMethod( onError, args, fusionContext, SBMessageHandler.this.pageContext, rmd );
					
					
					Executor.getInstance().submit(callable);

				} catch (Throwable ex1) {
					throw new ServiceBusAPIException("Error while calling the messageHandler ", ex1);
				}
			}
			
		};
		
	}


	/** Runs the callback on the host's pool; the future ends when the callback does, and fails when it fails. */
	private static CompletableFuture<Void> submit(CallableUDFMethod callable) {
		CompletableFuture<Void> fut = new CompletableFuture<>();
		Executor.getInstance().submit(() -> {
			try {
				// complete and completeExceptionally both run on the pool thread, so whoever holds
				// fut sees the closure's outcome and never an earlier one.
				callable.call();
				fut.complete(null);
			} catch (Throwable failure) {
				fut.completeExceptionally(failure);
			}
		});
		return fut;
	}

	public IMessageHandler getJavaMessageHandler() {
		return javaMessageHandler;
	}
	

	

	public ExecutorService getExecutorService() {
		return executorService;
	}

}
